/*
 * A FaceMeshUtils variant that carries one string key and its string value.
 */
package app.effects;

public final class KeyValuePayload extends FaceMeshUtils {
    public final String key;
    public final String value;

    public KeyValuePayload(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
