/*
 * Coroutine continuation frame for HistogramDetector.delay, with startTime and timer fields for
 * its state. invokeSuspend stores the resumed result, sets the sign bit of labelBits to mark
 * resumption, and re-enters delay with this frame.
 */
package app.camera;

public final class DelayContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public long startTime;
    public kotlinx.coroutines.CompletableDeferred timer;
    public int labelBits;
    public Object result;
    public final HistogramDetector owner;

    public DelayContinuation(HistogramDetector owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return owner.delay(0L, this);
    }
}
