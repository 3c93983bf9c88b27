/*
 * Plain fields with no logic; the boxed timestamp may be null.
 */
package callback;

// An enrolled second factor as sent to Dart.
public class MultiFactorMessage {
  public String displayName;
  public Double enrollmentTimestamp;
  public String factorId;
  public String uid;
  public String phoneNumber;
}
