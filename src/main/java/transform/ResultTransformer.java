/*
 * Untyped hook that maps a result to the value passed on.
 */
package transform;

// Turns a result into the value handed on.
public interface ResultTransformer {
  Object apply(Object value);
}
