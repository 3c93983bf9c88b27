/*
 * Sends one fixed result to every consumer passed in.
 */
package resultdispatch;

import util.function.ResultAcceptor;

// Hands a finished result to each consumer that asks for it.
public class ResultDispatcher {
  private final Object result;

  public ResultDispatcher(Object result) {
    this.result = result;
  }

  public void dispatch(ResultAcceptor consumer) {
    // Runs synchronously on the caller's thread, and every consumer receives the same object.
    consumer.accept(result);
  }
}
