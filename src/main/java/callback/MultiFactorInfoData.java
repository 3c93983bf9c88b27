/*
 * enrollmentTimestamp is a boxed Double, so it may be null.
 */
package callback;

// Builder of a multi-factor info message.
public class MultiFactorInfoData {
  public String displayName;
  public String phoneNumber;
  public String uid;
  public Double enrollmentTimestamp;
}
