/*
 * Drives a still capture through a CameraSession in phases that share the slots map. startSession
 * records, per slot index, a closeable that undoes its torch change. closeResource and reset
 * remove and close that entry, flush closes all of them, and releaseSlot closes the session once
 * no entry is left. applyConfig sends the config's parameters, then hands off to processFrames,
 * which builds one request map per item, submits them in order and appends each result to
 * captured. Every suspend method keeps its locals and a label in its own frame, so a resumed call
 * skips to the step after the await it left at.
 */
package app.camera;

import androidx.camera.core.imagecapture.CameraCapturePipeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.internal.ContextScope;

/**
 * Still-capture pipeline over a camera session. Pre-capture takes a slot (torch on if asked,
 * repeating request started), the main capture applies the config and submits one request per
 * item, post-capture gives the slot back. Each step is a suspend function whose state lives in
 * its *Continuation frame.
 */
public final class FrameSource {
    /** The scope the pre- and post-capture futures run in. */
    public static final class Coroutines {
        public final ContextScope scope;

        Coroutines(ContextScope scope) {
            this.scope = scope;
        }
    }

    /**
     * The one session that every request, torch change and close in this class goes to.
     */
    public final CameraSession session;
    public final Coroutines coroutines;
    // What a slot holds open (torch), by slot, until post-capture closes it.
    public final Map<Integer, AutoCloseable> slots = new HashMap<>();
    // What each submitted request completed with, in order.
    public final List<Object> captured = new ArrayList<>();
    // The capture that pre-capture prepares the session for.
    public volatile SessionConfig config;
    public volatile List<?> outputs = Collections.emptyList();
    /**
     * Set by start to what openCapture completed with; nothing else in this class writes it.
     */
    public Object opened;

    public FrameSource(CameraSession session, CoroutineContext context) {
        this.session = session;
        // ContextScope only wraps the given context and adds no Job of its own, so cancellation
        // comes from whatever Job that context holds.
        this.coroutines = new Coroutines(new ContextScope(context));
    }

    public CameraCapturePipeline getCameraCapturePipeline(int firstSlot, int endSlot) {
        // A new ConfigBridge is made per call, bound to this source and the given slot range.
        return new ConfigBridge(this, firstSlot, endSlot);
    }

    /**
     * Thrown when a frame's label matches no step of the method reading it.
     */
    private static final String RESUMED_TWICE = "call to 'resume' before 'invoke' with coroutine";

    /** Opens the capture and returns what the session opened with. */
    public Object start(Continuation completion) {
        StartContinuation frame;
        // A StartContinuation with the sign bit set is this method being resumed: clearing the bit
        // leaves the label of the await it stopped at. Any other completion belongs to the caller
        // and gets a new frame. The same test opens every suspend method below.
        if (completion instanceof StartContinuation && (((StartContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (StartContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new StartContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.owner = this;
                frame.labelBits = 1;
                // If the Deferred is still pending, await returns the suspension marker, which
                // goes back up. The resume re-enters with label 1 and the opened value in
                // frame.result.
                value = session.openCapture().await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        // This line is reached both directly and after a resume, so the write goes through the
        // frame's owner.
        frame.owner.opened = value;
        return value;
    }

    /** Pre-capture for a slot: torch on when the config asks, then the repeating request over items. */
    public Object startSession(SessionConfig config, int index, List items, Continuation completion) {
        SessionStartContinuation frame;
        if (completion instanceof SessionStartContinuation && (((SessionStartContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (SessionStartContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new SessionStartContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.owner = this;
                frame.config = config;
                frame.index = index;
                frame.items = items;
                // Without the torch the label stays 0, so the failure check on the next step is
                // skipped and only the repeating request is started.
                if (config.torch) {
                    frame.labelBits = 1;
                    value = session.setTorch(true, Collections.emptySet()).await(frame);
                    if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                }
                // fall through: torch is on (or not wanted)
            case 1:
                // Label 1 means the torch await ran, either just now or before a resume; only then
                // is value the torch step's result to check.
                if (frame.labelBits == 1) ResultKt.throwOnFailure(value);
                frame.labelBits = 2;
                value = frame.owner.session.startRepeating(frame.items).await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 2:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        // These are copied into locals so the closeable captures only the session and the flag,
        // not the whole frame.
        CameraSession cameraSession = frame.owner.session;
        boolean torch = frame.config.torch;
        // The closeable turns the torch off only when this config turned it on, and it fires that
        // request without awaiting it. A second call for the same index replaces the earlier
        // entry.
        frame.owner.slots.put(frame.index, () -> {
            if (torch) cameraSession.setTorch(false, Collections.emptySet());
        });
        return Unit.INSTANCE;
    }

    /** Main capture: applies the config's parameters, then submits one request per item. */
    public Object applyConfig(SessionConfig config, int index, List items, Continuation completion) {
        ApplyContinuation frame;
        if (completion instanceof ApplyContinuation && (((ApplyContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (ApplyContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new ApplyContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.owner = this;
                frame.config = config;
                frame.index = index;
                frame.items = items;
                frame.labelBits = 1;
                // Parameters are applied, tagged SESSION_CONFIG, before any request is built or
                // submitted.
                value = session.applyRequest(config.parameters, ParameterType.SESSION_CONFIG, SessionDefaults.DEFAULT_MODE).await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                // fall through: parameters applied
            case 1:
                if (frame.labelBits == 1) ResultKt.throwOnFailure(value);
                frame.labelBits = 2;
                // The slot index becomes the capture mode of every request. With three items and
                // index 2, processFrames submits items 0 to 2, each with captureMode 2.
                value = frame.owner.processFrames(frame.config, 0, frame.items.size(), frame.index, frame.items, frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                return value;
            case 2:
                ResultKt.throwOnFailure(value);
                return value;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
    }

    /** Submits items[start until end] one after another and returns how many results are captured. */
    public Object processFrames(SessionConfig config, int start, int end, int captureMode, List items, Continuation completion) {
        FrameContinuation frame;
        if (completion instanceof FrameContinuation && (((FrameContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (FrameContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new FrameContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.config = config;
                frame.start = start;
                frame.end = end;
                frame.items = items;
                // The capture mode goes into every request before the first one is submitted.
                List<Object> requests = new ArrayList<>();
                // Requests are built for all items, not just start until end, and each item must
                // be a Map or the cast throws ClassCastException. For four items with start 1 and
                // end 3, four maps are built and the ones at 1 and 2 are submitted.
                for (Object item : items) requests.add(config.request((Map<?, ?>) item, captureMode));
                // From here on frame.items holds the built requests, so the loop and any resume
                // index into those.
                frame.items = requests;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                // A resume carries the result of the request that suspended. It is recorded and
                // start is advanced before the loop tests again, so no request is sent twice.
                captured.add(value);
                frame.start++;
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        // When start equals end, nothing is submitted and the current size is returned.
        while (frame.start < frame.end) {
            frame.labelBits = 1;
            value = session.submitRequest(frame.config.keys, (Map) frame.items.get(frame.start)).await(frame);
            if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
            captured.add(value);
            frame.start++;
        }
        // captured is never cleared in this class, so the count includes results from earlier
        // calls.
        return captured.size();
    }

    /** Waits delayMs for captures in flight; with closeSlots set, then closes what every slot holds. */
    public static Object flush(FrameSource owner, long delayMs, boolean closeSlots, Continuation completion) {
        FlushContinuation frame;
        if (completion instanceof FlushContinuation && (((FlushContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (FlushContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new FlushContinuation(owner, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.delayMs = delayMs;
                frame.closeSlots = closeSlots;
                frame.labelBits = 1;
                // A delayMs of zero or less returns without suspending, so any closing follows at
                // once.
                value = DelayKt.delay(delayMs, frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        if (frame.closeSlots) {
            // The loop iterates a copy, and closeQuietly swallows each failure, so one failing
            // close does not stop the rest; the clear below then empties the map.
            for (AutoCloseable resource : new ArrayList<>(frame.owner.slots.values())) {
                frame.resource = resource;
                closeQuietly(resource);
            }
            frame.owner.slots.clear();
        }
        return Unit.INSTANCE;
    }

    /** Post-capture for a slot: stops the repeating request, then closes what the slot holds. */
    public Object closeResource(int index, Continuation completion) {
        CloseResourceContinuation frame;
        if (completion instanceof CloseResourceContinuation && (((CloseResourceContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (CloseResourceContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new CloseResourceContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.index = index;
                // The entry is removed before stopRepeating, so a second call for the same index
                // finds nothing and returns at once.
                frame.resource = slots.remove(index);
                // A slot never taken has nothing to give back.
                if (frame.resource == null) return Unit.INSTANCE;
                frame.labelBits = 1;
                // The slot's closeable runs only after stopRepeating has completed.
                value = session.stopRepeating().await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        closeQuietly(frame.resource);
        return Unit.INSTANCE;
    }

    /** Puts the slot's request back to default parameters and closes what the slot holds. */
    public Object reset(int index, Continuation completion) {
        ResetContinuation frame;
        if (completion instanceof ResetContinuation && (((ResetContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (ResetContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new ResetContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.index = index;
                // Unlike closeResource, reset applies the default request even when the slot was
                // never taken; only the close is skipped then.
                frame.resource = slots.remove(index);
                frame.labelBits = 1;
                value = session.applyRequest(Collections.emptyMap(), ParameterType.DEFAULT, SessionDefaults.DEFAULT_MODE).await(frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        if (frame.resource != null) closeQuietly(frame.resource);
        return Unit.INSTANCE;
    }

    /** Gives a slot back; when it was the last one the session is closed. */
    public Object releaseSlot(int index, Continuation completion) {
        ReleaseSlotContinuation frame;
        if (completion instanceof ReleaseSlotContinuation && (((ReleaseSlotContinuation) completion).labelBits & Integer.MIN_VALUE) != 0) {
            frame = (ReleaseSlotContinuation) completion;
            frame.labelBits -= Integer.MIN_VALUE;
        } else {
            frame = new ReleaseSlotContinuation(this, completion);
        }
        Object value = frame.result;
        switch (frame.labelBits) {
            case 0:
                ResultKt.throwOnFailure(value);
                frame.labelBits = 1;
                // closeResource gets this frame as its completion; if it suspends, its own frame
                // resumes this one with label 1.
                value = closeResource(index, frame);
                if (value == IntrinsicsKt.getCOROUTINE_SUSPENDED()) return value;
                break;
            case 1:
                ResultKt.throwOnFailure(value);
                break;
            default:
                throw new IllegalStateException(RESUMED_TWICE);
        }
        // The session stays open while any slot is held: with slots 0 and 1 taken, releasing 0
        // leaves it open and releasing 1 then closes it. Releasing a slot that was never taken
        // also closes the session when the map is already empty.
        if (frame.owner.slots.isEmpty()) frame.owner.session.close();
        return Unit.INSTANCE;
    }

    /**
     * Only Exception is caught, so an Error thrown by close still propagates.
     */
    private static void closeQuietly(AutoCloseable resource) {
        try {
            resource.close();
        } catch (Exception ignored) {
            // A failed release must not fail the capture that is already done.
        }
    }
}
