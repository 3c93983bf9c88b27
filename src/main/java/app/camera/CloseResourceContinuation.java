/*
 * Coroutine continuation frame for FrameSource.closeResource, with index and resource fields for
 * its state. invokeSuspend stores the resumed result, sets the sign bit of labelBits to mark
 * resumption, and re-enters closeResource with this frame.
 */
package app.camera;

public final class CloseResourceContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int index;
    public int labelBits;
    public Object result;
    public AutoCloseable resource;
    public final FrameSource owner;

    public CloseResourceContinuation(FrameSource owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return owner.closeResource(0, this);
    }
}
