/*
 * Mutable fields only; the boxed flags and timestamps may stay null when a value is unknown.
 */
package callback;

// Builder of a user info message.
public class UserBuilder {
  public String displayName;
  public String email;
  public String phoneNumber;
  public String photoUrl;
  public String uid;
  public Boolean isEmailVerified;
  public Boolean isAnonymous;
  public Long creationTimestamp;
  public Long lastSignInTimestamp;
}
