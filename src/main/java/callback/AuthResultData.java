/*
 * Mutable fields with no logic; isNewUser is boxed, and it and any string may be null.
 */
package callback;

import java.util.Map;

// Additional user info of a sign-in, as sent to Dart.
public class AuthResultData {
  public Boolean isNewUser;
  public String providerId;
  public String username;
  public String authorizationCode;
  public Map<String, Object> profile;
}
