/*
 * Coroutine continuation frame for FallbackTask.recover. invokeSuspend stores the resumed result,
 * sets the sign bit of labelBits to mark resumption, and re-enters recover with this frame.
 */
package app.camera;

public final class RecoverContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int labelBits;
    public Object result;
    public final FallbackTask owner;

    public RecoverContinuation(FallbackTask owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return owner.recover(null, null, this);
    }
}
