// Stand-in for the bundled protobuf's message schema (package-private in the library): writes a message's
// fields through a writer.
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

public interface Schema<T> {
    /**
     * Only writeTo here, with the writer typed as Object; the library's Schema takes a Writer and
     * also declares methods such as mergeFrom and getSerializedSize.
     */
    void writeTo(T message, Object writer) throws IOException;
}
