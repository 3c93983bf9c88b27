/*
 * The id is a plain string field, null until assigned.
 */
package callback;

// A cached multi-factor session, named by its id.
public class MultiFactorSessionData {
  public String id;
}
