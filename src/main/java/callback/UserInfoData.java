/*
 * Holds a user's profile fields. toList writes them into a fresh list in a fixed order and keeps
 * nulls in place, so each field always sits at its own index.
 */
package callback;

import java.util.ArrayList;

// A user's own profile as sent to Dart; toList gives the fields in the message's order.
public class UserInfoData {
  public String uid;
  public String email;
  public String displayName;
  public String photoUrl;
  public String phoneNumber;
  public Boolean isAnonymous;
  public Boolean isEmailVerified;
  public String providerId;
  public String tenantId;
  public String refreshToken;
  public Long creationTimestamp;
  public Long lastSignInTimestamp;

  public ArrayList<Object> toList() {
    // A capacity of 12 matches the twelve fields added below.
    ArrayList<Object> list = new ArrayList<>(12);
    list.add(uid);
    list.add(email);
    list.add(displayName);
    list.add(photoUrl);
    list.add(phoneNumber);
    list.add(isAnonymous);
    list.add(isEmailVerified);
    list.add(providerId);
    list.add(tenantId);
    list.add(refreshToken);
    // The two timestamps take the last two slots; reordering these adds would shift fields for
    // whoever reads the list.
    list.add(creationTimestamp);
    list.add(lastSignInTimestamp);
    return list;
  }
}
