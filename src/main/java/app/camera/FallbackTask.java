/*
 * Chooses a result from an optional error: with no error the given value is used, or the primary
 * when that value is null. With an error, the secondary is read; if it is a Deferred it is
 * awaited, and if it is null the default is used. The three values sit behind Lazy instances built
 * over LazyProvider with indexes 0, 1 and 2. recover is a suspend state machine whose
 * RecoverContinuation frame carries the label and the awaited result across a suspension.
 */
package app.camera;

import java.util.function.Supplier;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.Deferred;

/**
 * A value with fallbacks: the primary value, and on failure the secondary one (awaited when it is
 * still being computed), or the default when there is no secondary. Each is made once, on first use.
 */
public final class FallbackTask {
    public final Supplier<?> primaryProvider;
    public final Supplier<?> secondaryProvider;
    public final Supplier<?> defaultProvider;
    /**
     * LazyKt.lazy with no mode locks on first read, so threads racing to read primary get one
     * shared value.
     */
    public final Lazy<Object> primary = LazyKt.lazy(new LazyProvider(this, 0));
    public final Lazy<Object> secondary = LazyKt.lazy(new LazyProvider(this, 1));
    public final Lazy<Object> fallback = LazyKt.lazy(new LazyProvider(this, 2));

    public FallbackTask(Supplier<?> primaryProvider, Supplier<?> secondaryProvider, Supplier<?> defaultProvider) {
        this.primaryProvider = primaryProvider;
        this.secondaryProvider = secondaryProvider;
        this.defaultProvider = defaultProvider;
    }

    /** Without an error: the value, or the primary one when there is none. With one: the fallback. */
    public Object recover(Object value, Object error, Continuation completion) {
        RecoverContinuation frame;
        // A RecoverContinuation with the sign bit set is this method being resumed: the bit is
        // cleared and labelBits says where to continue. Any other completion is the caller's, so a
        // new frame wraps it.
        if (completion instanceof RecoverContinuation && (((RecoverContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (RecoverContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new RecoverContinuation(this, completion);
        }
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                if (error == null) return value != null ? value : primary.getValue();
                Object next = secondary.getValue();
                if (next == null) return fallback.getValue();
                if (!(next instanceof Deferred)) return next;
                frame.labelBits = 1;
                // await returns the value at once if the Deferred is done, or else the suspension
                // marker. Either goes straight back to the caller, and a resume re-enters with
                // label 1.
                return ((Deferred<?>) next).await(frame);
            case 1:
                ResultKt.throwOnFailure(frame.result);
                // frame.result holds what the Deferred completed with.
                return frame.result;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
