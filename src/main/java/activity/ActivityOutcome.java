/*
 * Immutable pair of an activity's result code and Intent, stored as given with no null check and
 * returned unchanged by the getters.
 */
package activity;

import android.content.Intent;

// The result an activity handed back: its code and data.
public class ActivityOutcome {
  private final int resultCode;
  private final Intent data;

  public ActivityOutcome(int resultCode, Intent data) {
    this.resultCode = resultCode;
    this.data = data;
  }

  public int getResultCode() {
    return resultCode;
  }

  public Intent getData() {
    return data;
  }
}
