/*
 * Coroutine continuation frame for FrameSource.start, with an owner field for its state.
 * invokeSuspend stores the resumed result, sets the sign bit of labelBits, and re-enters start
 * with this frame.
 */
package app.camera;

public final class StartContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int labelBits;
    public Object result;
    public FrameSource owner;
    public final FrameSource source;

    public StartContinuation(FrameSource source, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return source.start(this);
    }
}
