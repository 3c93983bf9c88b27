/*
 * Completes a pending host call with either a value or a Throwable. ResultDispatcher.reportError
 * uses the error side.
 */
package common;

// A pending host-call result: a value or an error.
public interface ResultListener {
  void success(Object value);

  void error(Throwable error);
}
