/*
 * Immutable pairing of a type name with the Bundle it describes. The fields are only assigned and
 * are never checked.
 */
package payload;

import android.os.Bundle;

/**
 * A typed bundle: the type names what the data holds.
 */
public class TypedBundle {
    public final String type;
    public final Bundle data;

    public TypedBundle(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }
}
