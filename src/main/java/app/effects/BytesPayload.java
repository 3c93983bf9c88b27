/*
 * A FaceMeshUtils variant that carries a byte array, kept by reference.
 */
package app.effects;

public final class BytesPayload extends FaceMeshUtils {
    public final byte[] bytes;

    public BytesPayload(byte[] bytes) {
        this.bytes = bytes;
    }
}
