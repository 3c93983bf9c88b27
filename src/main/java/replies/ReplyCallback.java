/*
 * Function1 callback that discards its result.
 */
package replies;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// A result callback for messages whose answer nobody waits for: it takes the result and drops it.
public class ReplyCallback implements Function1<Object, Unit> {
  public final int kind;

  public ReplyCallback(int kind) {
    this.kind = kind;
  }

  @Override
  public Unit invoke(Object result) {
    // Returns Unit.INSTANCE for any result, including null, and has no other effect.
    return Unit.INSTANCE;
  }
}
