/*
 * Measures time since construction with the monotonic clock.
 */
package progress;

import android.os.SystemClock;

import evaluation.Evaluator;

// Time since a tracked task started, and how a sample's due time is computed.
public class ProgressTimer {
  public final Evaluator<?> evaluator;
  /**
   * elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
   */
  private final long startMs = SystemClock.elapsedRealtime();

  public ProgressTimer(Evaluator<?> evaluator) {
    this.evaluator = evaluator;
  }

  public long elapsed() {
    // For example, a start of 5000 and a current value of 7500 give 2500 ms.
    return SystemClock.elapsedRealtime() - startMs;
  }
}
