// Stand-in for the bundled protobuf's Internal helpers (package-private in the library).
package androidx.datastore.preferences.protobuf;

public final class Internal {
    private Internal() {}

    public static <T> T checkNotNull(T obj, String name) {
        if (obj == null) throw new NullPointerException(name);
        return obj;
    }
}
