package app.camera;

public final class CloseContinuation extends t7.c_2 {
    public int labelBits;
    public Object result;
    public final HistogramDetector owner;

    public CloseContinuation(HistogramDetector owner, t7.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this frame as resuming, so close continues here instead of
        // restarting.
        this.labelBits |= Integer.MIN_VALUE;
        return owner.close(this);
    }
}
