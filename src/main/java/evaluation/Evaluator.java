/*
 * Single-method interface that maps a typed input to an untyped Object result.
 */
package evaluation;

// Computes a value for an input.
public interface Evaluator<T> {
  Object evaluate(T input);
}
