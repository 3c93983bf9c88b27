/*
 * Plain mutable fields; the boxed nativeId may stay null.
 */
package callback;

// Builder of a credential message.
public class AuthCredentialData {
  public String providerId;
  public String signInMethod;
  public Long nativeId;
  public String accessToken;
}
