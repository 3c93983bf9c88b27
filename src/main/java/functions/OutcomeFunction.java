/*
 * Single-method callback that receives an ActivityOutcome and returns nothing.
 */
package functions;

import activity.ActivityOutcome;

// What to do with an activity's outcome.
public interface OutcomeFunction {
  void invoke(ActivityOutcome outcome);
}
