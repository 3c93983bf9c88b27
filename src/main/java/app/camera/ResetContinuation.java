/*
 * Coroutine continuation frame for FrameSource.reset, with index and resource fields for its
 * state. invokeSuspend stores the resumed result, sets the sign bit of labelBits, and re-enters
 * reset with this frame.
 */
package app.camera;

public final class ResetContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int index;
    public int labelBits;
    public Object result;
    public AutoCloseable resource;
    public final FrameSource owner;

    public ResetContinuation(FrameSource owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return owner.reset(0, this);
    }
}
