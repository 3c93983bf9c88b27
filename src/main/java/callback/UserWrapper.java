/*
 * Holds only the user info, which stays null until assigned.
 */
package callback;

// Builder of a user details message.
public class UserWrapper {
  public UserInfoData userInfo;
}
