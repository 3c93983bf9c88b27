/*
 * Plain fields; the three Long values are boxed and so may be null.
 */
package callback;

// A generated TOTP secret as sent to Dart.
public class TotpSecretData {
  public Long codeIntervalSeconds;
  public Long codeLength;
  public Long enrollmentCompletionDeadline;
  public String hashingAlgorithm;
  public String secretKey;
}
