/*
 * Static helper whose reportError passes a SignInError to the listener's error side. The private
 * constructor prevents instances.
 */
package dispatch;

import common.ResultListener;

import signin.SignInError;

// Hands results to a pending host call.
public final class ResultDispatcher {
  private ResultDispatcher() {}

  public static void reportError(ResultListener listener, SignInError error) {
    listener.error(error);
  }
}
