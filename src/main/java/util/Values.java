/*
 * Clamps value into min..max inclusive; when min exceeds max, min is returned.
 */
package util;

// Value helpers.
public final class Values {
  private Values() {}

  public static long constrain(long value, long min, long max) {
    return Math.max(min, Math.min(value, max));
  }
}
