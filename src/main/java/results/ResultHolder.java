/*
 * Wraps an untyped dispatcher reference for later use.
 */
package results;

// Holds the dispatcher a result goes out through.
public class ResultHolder {
  public final Object dispatcher;

  public ResultHolder(Object dispatcher) {
    this.dispatcher = dispatcher;
  }
}
