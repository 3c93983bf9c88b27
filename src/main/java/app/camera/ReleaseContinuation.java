/*
 * Coroutine continuation frame for HistogramDetector.release, with an index field for its state.
 * invokeSuspend stores the resumed result, sets the sign bit of labelBits, and re-enters release
 * with this frame.
 */
package app.camera;

public final class ReleaseContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int index;
    public int labelBits;
    public Object result;
    public final HistogramDetector owner;

    public ReleaseContinuation(HistogramDetector owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return owner.release(this);
    }
}
