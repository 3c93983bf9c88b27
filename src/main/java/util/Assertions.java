/*
 * Static check that throws IllegalStateException when a condition is false.
 */
package util;

// State checks that throw when broken.
public final class Assertions {
  private Assertions() {}

  public static void check(boolean expression) {
    if (!expression) throw new IllegalStateException();
  }
}
