package app.camera;

public final class FlushContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public long delayMs;
    public boolean closeSlots;
    public int labelBits;
    public Object result;
    public AutoCloseable resource;
    public final FrameSource owner;

    public FlushContinuation(FrameSource owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // Delay, closeSlots and resource are kept on this frame; the sign bit tells flush this frame is
        // resuming.
        this.labelBits |= Integer.MIN_VALUE;
        return FrameSource.flush(this.owner, 0L, false, this);
    }
}
