package app.camera;

public final class DelayContinuation extends t7.c_2 {
    public long startTime;
    public M7.u_2 timer;
    public int labelBits;
    public Object result;
    public final HistogramDetector owner;

    public DelayContinuation(HistogramDetector owner, t7.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this frame as resuming, so delay continues from it rather than
        // starting over.
        this.labelBits |= Integer.MIN_VALUE;
        return owner.delay(0L, this);
    }
}
