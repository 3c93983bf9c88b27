/*
 * Coroutine continuation frame for FrameSource.processFrames. The config, start, items and end
 * fields hold its values across suspension. invokeSuspend stores the resumed result, sets the sign
 * bit of labelBits, and re-enters processFrames with this frame.
 */
package app.camera;

import java.util.List;

public final class FrameContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public SessionConfig config;
    public int start;
    public List items;
    public Object result;
    public int labelBits;
    public int end;
    public final FrameSource owner;

    public FrameContinuation(FrameSource owner, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return owner.processFrames(null, 0, 0, 0, null, this);
    }
}
