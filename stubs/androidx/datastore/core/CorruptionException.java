// Stand-in for androidx.datastore's CorruptionException: stored data that can't be read back.
package androidx.datastore.core;

import java.io.IOException;

public class CorruptionException extends IOException {
    public CorruptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
