/*
 * Pairs a user's info with an untyped list of provider entries.
 */
package callback;

import java.util.ArrayList;

// A user with its provider entries, as sent to Dart.
public class UserResult {
  public UserInfoData userInfo;
  public ArrayList<Object> providerData;
}
