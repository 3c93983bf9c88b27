// Stand-in for the protobuf-lite message type bundled in androidx.datastore.
package androidx.datastore.preferences.protobuf;

/**
 * Empty here, whereas the library's MessageLite declares serialization methods such as toByteArray
 * and getSerializedSize.
 */
public interface MessageLite {
}
