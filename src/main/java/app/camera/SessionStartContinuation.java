/*
 * Coroutine continuation frame for FrameSource.startSession. The index, owner, items and config
 * fields hold its values, and source is the instance re-entered. invokeSuspend stores the result,
 * sets the sign bit of labelBits, and calls startSession with this frame.
 */
package app.camera;

import java.util.List;

public final class SessionStartContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public int index;
    public FrameSource owner;
    public List items;
    public SessionConfig config;
    public int labelBits;
    public Object result;
    public final FrameSource  source;

    public SessionStartContinuation(FrameSource source, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return source.startSession(null, 0, null, this);
    }
}
