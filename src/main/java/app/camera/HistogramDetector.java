/*
 * Paces sampling by alarms: collectSamples calls delay once per sample. delay publishes a fresh
 * CompletableDeferred in pending, runs DelayedTimerAction inside coroutineScope with a callback
 * that completes it, then awaits it. close and release act on that shared state from outside.
 * close cancels whatever deferred pending holds, and release also drops the scheduler, after which
 * delay completes its own deferred instead of waiting. Each suspend method keeps its locals in its
 * own frame, whose label picks the step to resume at.
 */
package app.camera;

import java.util.ArrayList;
import java.util.function.Supplier;

import app.effects.ActionListener;
import app.timer.AlarmScheduler;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;

/**
 * Takes histogram samples at wall-clock alarm times. Each step is a suspend function whose state
 * lives in its *Continuation frame.
 */
public final class HistogramDetector {
    /**
     * This field is public and cleared by release; delay checks it after the scope step to decide
     * whether to wait.
     */
    public AlarmScheduler scheduler;
    private final Supplier<?> source;
    private final long intervalMs;
    private final int count;
    // The wait of the delay in progress, ended by its alarm or by close().
    private volatile CompletableDeferred<Object> pending;

    public HistogramDetector(AlarmScheduler scheduler, Supplier<?> source, long intervalMs, int count) {
        this.scheduler = scheduler;
        this.source = source;
        this.intervalMs = intervalMs;
        this.count = count;
    }

    private static final String RESUMED_TWICE = "call to 'resume' before 'invoke' with coroutine";

    /** Sets the alarm delayMs from now and waits for it; returns the ms actually waited. */
    public Object delay(long delayMs, Continuation completion) {
        DelayContinuation frame;
        // A DelayContinuation with the sign bit set is a resume of this method: the bit is cleared
        // and the label picks the step. collectSamples passes its own frame, which is a different
        // type and so gets wrapped.
        if (completion instanceof DelayContinuation && (((DelayContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (DelayContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new DelayContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0: {
                ResultKt.throwOnFailure(value);
                frame.startTime = System.currentTimeMillis();
                // With no parent Job, the deferred is not cancelled along with the caller. It ends
                // only through the callback, through close, or through the scheduler check below.
                CompletableDeferred<Object> timer = CompletableDeferredKt.CompletableDeferred((Job) null);
                frame.timer = timer;
                // The deferred is published before the alarm is set, so close can reach it. It is
                // replaced on every call and never cleared.
                pending = timer;
                // complete on an already finished deferred returns false and changes nothing, so a
                // late alarm has no effect.
                ActionListener onAlarm = () -> timer.complete(Unit.INSTANCE);
                frame.labelBits = 1;
                // coroutineScope returns only when DelayedTimerAction and any children it launches
                // have finished.
                value = CoroutineScopeKt.coroutineScope(new DelayedTimerAction(delayMs, this, onAlarm, null), frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
            }
            // fall through: the alarm is set
            case 1:
                if (frame.labelBits == 1) ResultKt.throwOnFailure(value);
                // With no scheduler no alarm was set, so there is nothing to wait for.
                if (frame.owner.scheduler == null) frame.timer.complete(Unit.INSTANCE);
                frame.labelBits = 2;
                // If close cancelled the deferred, await throws CancellationException and this
                // delay ends with it.
                value = frame.timer.await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 2:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        // The result is wall-clock ms from before the alarm was set to after the wait: starting at
        // 1000 and resuming at 1250 gives 250. A change to the system clock shifts it.
        return System.currentTimeMillis() - frame.startTime;
    }

    /** Takes count samples, one per interval; returns (samples, their wall-clock times). */
    public Object collectSamples(Continuation completion) {
        ListContinuation frame;
        if (completion instanceof ListContinuation && (((ListContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (ListContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new ListContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                // Fresh lists are made per call, so samples never carry over between calls.
                frame.samples = new ArrayList();
                frame.times = new ArrayList();
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                // On resume, one delay has just ended, so the sample and its time are taken before
                // the loop tests the count again.
                frame.samples.add(source.get());
                frame.times.add(System.currentTimeMillis());
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        // Each sample follows a delay, so the first comes one interval in: count 3 with intervalMs
        // 100 gives samples near 100, 200 and 300 ms. A count of zero or less returns two empty
        // lists without waiting.
        while (frame.samples.size() < count) {
            frame.labelBits = 1;
            // The ms that delay returns are not kept; only each sample's time is.
            value = delay(intervalMs, frame);
            if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
            frame.samples.add(source.get());
            frame.times.add(System.currentTimeMillis());
        }
        return new Pair<>(frame.samples, frame.times);
    }

    /** Cancels the alarm; a delay still waiting for it ends cancelled. */
    public Object close(Continuation completion) {
        CloseContinuation frame;
        if (completion instanceof CloseContinuation && (((CloseContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (CloseContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new CloseContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.labelBits = 1;
                // The pending deferred is cancelled only after CloseTimerAction and its children
                // finish.
                value = CoroutineScopeKt.coroutineScope(new CloseTimerAction(this, null), frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        CompletableDeferred<Object> timer = frame.owner.pending;
        // cancel on a deferred that already completed has no effect, so closing after the last
        // delay has ended changes nothing.
        if (timer != null) timer.cancel(null);
        return Unit.INSTANCE;
    }

    /** Closes, then lets go of the scheduler: later delays no longer wait. */
    public Object release(Continuation completion) {
        ReleaseContinuation frame;
        if (completion instanceof ReleaseContinuation && (((ReleaseContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (ReleaseContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new ReleaseContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.labelBits = 1;
                // close runs fully first, so any waiting delay is cancelled before the scheduler
                // is dropped.
                value = close(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        frame.owner.scheduler = null;
        return Unit.INSTANCE;
    }
}
