/*
 * Reasons a sign-in step can fail.
 */
package signin;

// Why a sign-in step failed.
public enum SignInErrorCode {
  AUTHORIZE_FAILURE
}
