package app.camera;

public final class RecoverContinuation extends t7.c_2 {
    public int labelBits;
    public Object result;
    public final Task2 owner;

    public RecoverContinuation(Task2 owner, t7.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit marks this frame as resuming, so recover continues here instead of
        // restarting.
        this.labelBits |= Integer.MIN_VALUE;
        return owner.recover(null, null, this);
    }
}
