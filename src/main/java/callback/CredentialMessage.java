/*
 * Plain fields; nativeId is boxed, so a credential may carry no token at all.
 */
package callback;

// A credential as sent to Dart; nativeId comes back as the "token" that finds it again.
public class CredentialMessage {
  public String providerId;
  public String signInMethod;
  public Long nativeId;
  public String accessToken;
}
