// Stand-in for the bundled protobuf's CodedOutputStream: varint tags and raw bytes onto a stream. wrapper is
// the writer the library registers on it (package-private there).
package androidx.datastore.preferences.protobuf;

import java.io.IOException;
import java.io.OutputStream;

public class CodedOutputStream {
    private final OutputStream out;
    public Object wrapper;

    /**
     * Unbuffered here; protobuf's version is abstract, made by newInstance, and buffers until
     * flush.
     */
    public CodedOutputStream(OutputStream out) {
        this.out = out;
    }

    public void writeTag(int fieldNumber, int wireType) throws IOException {
        writeUInt32NoTag((fieldNumber << 3) | wireType);
    }

    public void writeUInt32NoTag(int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    public void writeRawBytes(byte[] bytes) throws IOException {
        out.write(bytes);
    }
}
