/*
 * Immutable pair of sample rate and total sample count, set once in the constructor and never
 * changed.
 */
package media;

// A stream's sample rate and sample count, for seeking by sample number.
public class SampleSeekInfo {
  public final long sampleRate;
  public final long totalSamples;

  public SampleSeekInfo(long sampleRate, long totalSamples) {
    this.sampleRate = sampleRate;
    this.totalSamples = totalSamples;
  }
}
