/*
 * Unchecked exception carrying a sign-in error code and extra details.
 */
package signin;

// A sign-in failure as sent to Dart: its code, message and details.
public class SignInError extends RuntimeException {
  public final SignInErrorCode code;
  public final Object details;

  /**
   * Because it is unchecked, methods need no throws clause to propagate it.
   */
  public SignInError(SignInErrorCode code, String message, Object details) {
    super(message);
    this.code = code;
    this.details = details;
  }
}
