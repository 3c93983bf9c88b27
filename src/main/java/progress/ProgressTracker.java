/*
 * Pairs a task's progress tracking with the timer it reads.
 */
package progress;

// Tracks a task's progress against its timer.
public class ProgressTracker {
  public final ProgressTimer timer;

  public ProgressTracker(ProgressTimer timer) {
    this.timer = timer;
  }
}
