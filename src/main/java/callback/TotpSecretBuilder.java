/*
 * Boxed Long fields let the interval and the length stay unset.
 */
package callback;

// Builder of a TOTP secret message.
public class TotpSecretBuilder {
  public Long codeIntervalSeconds;
  public Long codeLength;
  public String secretKey;
  public String hashingAlgorithm;
}
