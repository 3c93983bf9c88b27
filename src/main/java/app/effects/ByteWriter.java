/*
 * Writes an int into a byte array as four little-endian bytes.
 */
package app.effects;

public final class ByteWriter {

    public static void writeIntLe(int i, int v, byte[] bytes) {
        // The lowest byte goes first: v = 0x01020304 at i = 0 fills bytes 0 to 3 with 04, 03, 02,
        // 01, so i + 3 must be inside the array.
        bytes[i] = (byte) (v & 0xFF);
        bytes[i + 1] = (byte) ((v >> 8) & 0xFF);
        bytes[i + 2] = (byte) ((v >> 16) & 0xFF);
        bytes[i + 3] = (byte) ((v >> 24) & 0xFF);
    }
}
