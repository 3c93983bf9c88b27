package app.camera;

import java.util.ArrayList;

public final class ListContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public ArrayList samples;
    public int labelBits;
    public Object result;
    public ArrayList times;
    public final HistogramDetector owner;

    public ListContinuation(HistogramDetector owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // samples and times are kept on this frame; the sign bit tells collectSamples this frame is
        // resuming.
        this.labelBits |= Integer.MIN_VALUE;
        return owner.collectSamples(this);
    }
}
