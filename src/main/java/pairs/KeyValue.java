/*
 * Immutable pair of two strings, with no null checks.
 */
package pairs;

// A key with its value.
public final class KeyValue {
  public final String key;
  public final String value;

  public KeyValue(String key, String value) {
    this.key = key;
    this.value = value;
  }
}
