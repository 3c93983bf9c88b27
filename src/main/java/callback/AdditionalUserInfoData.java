/*
 * isNewUser is a boxed Boolean, so it can stay null.
 */
package callback;

import java.util.Map;

// Builder of the additional user info of a sign-in.
public class AdditionalUserInfoData {
  public Boolean isNewUser;
  public Map<String, Object> profile;
  public String providerId;
}
