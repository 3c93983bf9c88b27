/*
 * Immutable wrapper around a preferences store name.
 */
package storage;

// The name of a preferences store.
public class StoreName {
  public final String name;

  public StoreName(String name) {
    this.name = name;
  }
}
