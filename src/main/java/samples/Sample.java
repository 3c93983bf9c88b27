/*
 * Immutable record of a sample's time in milliseconds.
 */
package samples;

// A progress sample taken at a time.
public class Sample {
  public final long timeMs;

  public Sample(long timeMs) {
    this.timeMs = timeMs;
  }
}
