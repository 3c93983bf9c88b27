/*
 * Both strings are plain fields and are null until assigned.
 */
package callback;

// A phone second-factor assertion as the Dart side sends it.
public class PhoneCredentialData {
  public String verificationId;
  public String verificationCode;
}
