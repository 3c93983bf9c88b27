/*
 * Completes a Flutter method call with a task's value, or with an "unknown" error carrying the
 * exception's message.
 */
package taskreplies;

import io.flutter.plugin.common.MethodChannel;

// Answers a method call with its task's value when it finishes.
public class ValueReply {
  /**
   * A Result may be answered only once, so call either success or error, not both.
   */
  private final MethodChannel.Result result;

  public ValueReply(MethodChannel.Result result) {
    this.result = result;
  }

  public void success(Object value) {
    result.success(value);
  }

  public void error(Exception e) {
    // A null exception produces a null message, and details are always null.
    result.error("unknown", e == null ? null : e.getMessage(), null);
  }
}
