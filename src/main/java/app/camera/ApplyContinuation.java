/*
 * Coroutine continuation frame for FrameSource.applyConfig. invokeSuspend stores the resumed
 * result, sets the sign bit of labelBits to mark the frame as resuming, and calls applyConfig
 * again with this frame. The owner, index, items and config fields hold values for applyConfig.
 */
package app.camera;

import java.util.List;

public final class ApplyContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public FrameSource owner;
    public int index;
    public List items;
    public Object result;
    public SessionConfig config;
    public int labelBits;
    public final FrameSource source;

    public ApplyContinuation(FrameSource source, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return source.applyConfig(null, 0, null, this);
    }
}
