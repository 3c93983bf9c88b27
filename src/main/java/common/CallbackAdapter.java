/*
 * Wraps a stored target as a Kotlin Function1. invoke forwards the result to the target only when
 * kind is 1, and returns Unit for every kind.
 */
package common;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Passes a host call's result on to the callback it was made with (kind 1).
public class CallbackAdapter implements Function1<Object, Unit> {
  private final int kind;
  private final Object target;

  public CallbackAdapter(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Unit invoke(Object result) {
    // For kind 1 the target must be a Function1, or the cast throws. Other kinds drop the result.
    if (kind == 1) {
      ((Function1<Object, Unit>) target).invoke(result);
    }
    return Unit.INSTANCE;
  }
}
