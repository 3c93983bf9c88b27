/*
 * Completes a Flutter method call with null on success, or with an "unknown" error carrying the
 * exception's message.
 */
package taskreplies;

import io.flutter.plugin.common.MethodChannel;

// Answers a method call when its task finishes, without a value.
public class CompletionReply {
  /**
   * A Result may be answered only once, so call either done or error, not both.
   */
  private final MethodChannel.Result result;

  public CompletionReply(MethodChannel.Result result) {
    this.result = result;
  }

  public void done() {
    result.success(null);
  }

  public void error(Exception e) {
    // A null exception produces a null message, and details are always null.
    result.error("unknown", e == null ? null : e.getMessage(), null);
  }
}
