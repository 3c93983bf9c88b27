/*
 * Drives one camera2 device for the CameraSession interface. Every call is answered with a
 * CompletableDeferred that is either already complete or completed later by a camera2 callback on
 * the handler. Parameters accumulate in a map with a priority per key, and every request built,
 * repeating or single, starts from them, so a merged value keeps applying until it is replaced.
 * configureOutputs must precede openCapture, which records the session; until then, repeating
 * requests, single captures and 3A locking fail their deferred. Every method touching state holds
 * this object's monitor, which the session callback also takes.
 */
package app.camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.pipe.AeMode;
import androidx.camera.camera2.pipe.Lock3ABehavior;
import androidx.camera.core.impl.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableDeferred;
import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

/**
 * Request control of one open camera2 device: parameters kept with their priority, the repeating
 * request they make, single captures, torch and 3A. Parameter keys are CaptureRequest keys, or
 * their names as CameraX option ids ("camera2.captureRequest.option." + name); "android.request.tag"
 * sets the tag of the requests.
 */
public final class CameraRequestControl implements CameraSession {
    /**
     * The rest of such an id is matched against CaptureRequest.Key names; e.g.
     * "camera2.captureRequest.option.android.control.zoomRatio" names CONTROL_ZOOM_RATIO.
     */
    private static final String OPTION_PREFIX = "camera2.captureRequest.option.";
    /**
     * Not a request parameter: merge takes its value as the tag of later preview and 3A requests,
     * bypassing priorities.
     */
    private static final String TAG_KEY = "android.request.tag";

    private final CameraDevice device;
    private final Handler handler;
    private final CoroutineScope scope;
    // Told of every capture's completion, repeating or single (the options' CaptureSink); may be null.
    private final CameraCaptureSession.CaptureCallback callback;
    /**
     * Insertion order fixes the order in which keys are set on each builder; priorities holds, per
     * key, the priority of the merge that last wrote it.
     */
    private final Map<CaptureRequest.Key<?>, Object> parameters = new LinkedHashMap<>();
    private final Map<CaptureRequest.Key<?>, Config.OptionPriority> priorities = new HashMap<>();
    private final List<Surface> surfaces = new ArrayList<>();
    // The surfaces of the repeating request while there is one.
    private List<Surface> repeating;
    /**
     * Null until a tag entry is merged; submitRequest does not use it and takes the tag from its
     * keys instead.
     */
    private Object tag;
    private CameraCaptureSession session;

    public CameraRequestControl(CameraDevice device, Handler handler, CoroutineScope scope, CameraCaptureSession.CaptureCallback callback) {
        this.device = device;
        this.handler = handler;
        this.scope = scope;
        this.callback = callback;
    }

    /**
     * A null parent leaves the deferred unattached, so no parent Job's cancellation reaches it.
     */
    private static <T> CompletableDeferred<T> deferred() {
        return CompletableDeferredKt.CompletableDeferred((Job) null);
    }

    private static <T> CompletableDeferred<T> done(T value) {
        CompletableDeferred<T> result = deferred();
        result.complete(value);
        return result;
    }

    private static <T> CompletableDeferred<T> failed(Throwable error) {
        CompletableDeferred<T> result = deferred();
        result.completeExceptionally(error);
        return result;
    }

    /** Creates the capture session over the configured outputs; completes with it. */
    @Override
    public synchronized CompletableDeferred<CameraCaptureSession> openCapture() {
        CompletableDeferred<CameraCaptureSession> opened = deferred();
        List<OutputConfiguration> outputs = new ArrayList<>();
        // Uses the surfaces from the last configureOutputs call, one OutputConfiguration each;
        // surfaces configured later need another openCapture.
        for (Surface surface : surfaces) outputs.add(new OutputConfiguration(surface));
        try {
            // handler::post serves as the Executor, so both state callbacks run on the handler's
            // thread.
            device.createCaptureSession(new SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, handler::post,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            synchronized (CameraRequestControl.this) {
                                session = configured;
                            }
                            // Completed after leaving the lock, so code resumed directly by it
                            // does not run while holding this object's monitor.
                            opened.complete(configured);
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            opened.completeExceptionally(new IllegalStateException("capture session configuration failed"));
                        }
                    }));
        } catch (CameraAccessException | RuntimeException e) {
            // A synchronous throw, checked or runtime, fails the deferred instead of reaching the
            // caller.
            opened.completeExceptionally(e);
        }
        return opened;
    }

    /** Merges spec into the parameters and returns the request they make now. */
    @Override
    public synchronized CompletableDeferred<CaptureRequest> buildRequest(Map spec, Config.OptionPriority override) {
        // Merged before building, so the parameters keep the new values even when building then
        // fails.
        merge(spec, override);
        try {
            // Uses the repeating request's surfaces while one runs, and the configured ones
            // otherwise; the request is only built, never submitted.
            return done(build(CameraDevice.TEMPLATE_PREVIEW, repeating != null ? repeating : surfaces, tag));
        } catch (CameraAccessException | RuntimeException e) {
            return failed(e);
        }
    }

    /** The surfaces the next capture session is made with. */
    @Override
    public synchronized CompletableDeferred<Integer> configureOutputs(List outputConfigs, List surfaces, List unconfiguredConfigs) {
        // Replaces rather than appends: e.g. calls with 2 and then 3 surfaces leave 3, and the
        // count returned is 3.
        this.surfaces.clear();
        // A non-Surface element throws ClassCastException from this call itself, after the old
        // list has already been cleared.
        for (Object surface : surfaces) this.surfaces.add((Surface) surface);
        return done(this.surfaces.size());
    }

    /** Merges fresh into the parameters; a running repeating request is issued again with them. */
    @Override
    public synchronized CompletableDeferred<Unit> applyRequest(Map fresh, ParameterType type, Config.OptionPriority override) {
        merge(fresh, override);
        // With no repeating request, the values wait for the next request built; with one, it is
        // reissued to the same surfaces and its deferred is returned.
        return repeating != null ? startRepeating(repeating) : done(Unit.INSTANCE);
    }

    /** Largest first; the other arguments only choose among sizes the session already has. */
    @Override
    public List selectSizes(ArrayList sizes, int avcPriority, int stabilizationMode, int effectMode) {
        List<Size> sorted = new ArrayList<>();
        for (Object size : sizes) sorted.add((Size) size);
        // Areas are compared as long so large sizes cannot overflow int; e.g. 4000x3000
        // (12,000,000) comes before 1920x1080 (2,073,600). List.sort is stable, so equal areas
        // keep their input order.
        sorted.sort((a, b) -> Long.compare((long) b.getWidth() * b.getHeight(), (long) a.getWidth() * a.getHeight()));
        return sorted;
    }

    /** Zoom in percent: 100 is no zoom. */
    @Override
    public synchronized CompletableDeferred<Unit> setZoom(int percent) {
        Map<Object, Object> zoom = new HashMap<>();
        // Dividing by 100f avoids integer division: e.g. 250 gives ratio 2.5 and 100 gives 1.0.
        zoom.put(CaptureRequest.CONTROL_ZOOM_RATIO, percent / 100f);
        // ALWAYS_OVERRIDE is the first OptionPriority constant, so merge always writes the new
        // zoom whatever priority the key had.
        return applyRequest(zoom, ParameterType.DEFAULT, Config.OptionPriority.ALWAYS_OVERRIDE);
    }

    /** Runs block in this control's scope; returns its Job. */
    @Override
    public Object runPending(SuspendLambda block) {
        // Not synchronized: block runs later in scope, outside this monitor, and the returned Job
        // lets the caller cancel or join it.
        return BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (kotlin.jvm.functions.Function2) block);
    }

    /** One capture with the parameters plus request, of the keys' template and tag; completes with its result. */
    @Override
    public synchronized CompletableDeferred<TotalCaptureResult> submitRequest(CaptureRequestKeys keys, Map request) {
        try {
            // Built on the configured surfaces, not the repeating ones; stored parameters are set
            // first, then request entries overwrite them for this capture only.
            CaptureRequest.Builder builder = builder(keys.template, surfaces, keys.tag);
            for (Object entry : request.entrySet()) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                // Entries that keyOf cannot resolve are skipped, including "android.request.tag",
                // which is not a key here.
                CaptureRequest.Key key = keyOf(e.getKey());
                if (key != null) builder.set(key, e.getValue());
            }
            return capture(builder.build());
        } catch (CameraAccessException | RuntimeException e) {
            return failed(e);
        }
    }

    @Override
    public synchronized CompletableDeferred<Unit> startRepeating(List outputs) {
        List<Surface> targets = new ArrayList<>();
        for (Object surface : outputs) targets.add((Surface) surface);
        try {
            // Repeating is recorded only after camera2 accepts the request, so a failure keeps the
            // previous surfaces; later applyRequest calls reissue to these targets.
            requireSession().setRepeatingRequest(build(CameraDevice.TEMPLATE_PREVIEW, targets, tag), callback, handler);
            repeating = targets;
            return done(Unit.INSTANCE);
        } catch (CameraAccessException | RuntimeException e) {
            return failed(e);
        }
    }

    @Override
    public synchronized CompletableDeferred<Unit> stopRepeating() {
        try {
            // Camera2 is asked to stop only when repeating is recorded; if that throws, e.g. with
            // no session, the assignment is skipped and repeating stays set.
            if (repeating != null) requireSession().stopRepeating();
            repeating = null;
            return done(Unit.INSTANCE);
        } catch (CameraAccessException | RuntimeException e) {
            return failed(e);
        }
    }

    /** Locks 3A: an AF trigger and AE precapture in one capture, with aeMode if given; completes with its result. */
    @Override
    public synchronized CompletableDeferred<TotalCaptureResult> lock3A(List previewRateRanges, List supportedExposureCompensationRange, List extendedSceneModeCaptureStages, Lock3ABehavior lockBehavior, AeMode aeMode, long timeoutSeconds) {
        try {
            CaptureRequest.Builder builder = builder(CameraDevice.TEMPLATE_PREVIEW, surfaces, tag);
            // The trigger keys are set on this builder only and never merged, so later requests do
            // not trigger again.
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            builder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            // Set for this capture only; when aeMode is null, whatever AE mode the stored
            // parameters hold applies.
            if (aeMode != null) builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode.value);
            return capture(builder.build());
        } catch (CameraAccessException | RuntimeException e) {
            return failed(e);
        }
    }

    @Override
    public synchronized CompletableDeferred<Unit> setTorch(boolean on, Set processes) {
        Map<Object, Object> torch = new HashMap<>();
        // Goes through applyRequest, so the torch state persists in the parameters and reaches the
        // camera with the next repeating request or capture.
        torch.put(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        return applyRequest(torch, ParameterType.DEFAULT, Config.OptionPriority.ALWAYS_OVERRIDE);
    }

    @Override
    public synchronized void close() {
        // Parameters, priorities and configured surfaces survive, so openCapture can make a new
        // session with them; the device itself stays open.
        repeating = null;
        if (session != null) session.close();
        session = null;
    }

    private CameraCaptureSession requireSession() {
        // The only check for an open session; every caller is inside a try that turns this into a
        // failed deferred.
        if (session == null) throw new IllegalStateException("capture session is not open");
        return session;
    }

    /**
     * Keys that keyOf cannot resolve are dropped, and the tag entry bypasses the priority checks.
     */
    private void merge(Map values, Config.OptionPriority priority) {
        for (Object entry : values.entrySet()) {
            Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
            if (TAG_KEY.equals(e.getKey())) {
                tag = e.getValue();
                continue;
            }
            CaptureRequest.Key<?> key = keyOf(e.getKey());
            if (key == null) continue;
            // E.g. a key stored as REQUIRED is kept when OPTIONAL, which has a higher ordinal, is
            // merged, while an equal or lower-ordinal priority overwrites it.
            Config.OptionPriority old = priorities.get(key);
            // A value set with a stronger priority stays.
            if (old != null && old.ordinal() < priority.ordinal()) continue;
            parameters.put(key, e.getValue());
            priorities.put(key, priority);
        }
    }

    private CaptureRequest.Builder builder(int template, List<Surface> targets, Object requestTag) throws CameraAccessException {
        CaptureRequest.Builder builder = device.createCaptureRequest(template);
        for (Surface surface : targets) builder.addTarget(surface);
        for (Map.Entry<CaptureRequest.Key<?>, Object> e : parameters.entrySet()) builder.set((CaptureRequest.Key) e.getKey(), e.getValue());
        builder.setTag(requestTag);
        return builder;
    }

    private CaptureRequest build(int template, List<Surface> targets, Object requestTag) throws CameraAccessException {
        return builder(template, targets, requestTag).build();
    }

    private CompletableDeferred<TotalCaptureResult> capture(CaptureRequest request) throws CameraAccessException {
        CompletableDeferred<TotalCaptureResult> captured = deferred();
        requireSession().capture(request, new CameraCaptureSession.CaptureCallback() {
            @Override
            public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult result) {
                // Completed before the shared callback is told; a failure completes captured only
                // and is not forwarded.
                captured.complete(result);
                if (callback != null) callback.onCaptureCompleted(s, r, result);
            }

            @Override
            public void onCaptureFailed(CameraCaptureSession s, CaptureRequest r, CaptureFailure failure) {
                captured.completeExceptionally(new IllegalStateException("capture failed: " + failure.getReason()));
            }
        }, handler);
        return captured;
    }

    /** A CaptureRequest key, or the one a CameraX option id names; null for anything else. */
    private static CaptureRequest.Key<?> keyOf(Object key) {
        // Scans CaptureRequest's public static Key fields by reflection on every call; a name
        // matching no field gives null.
        if (key instanceof CaptureRequest.Key) return (CaptureRequest.Key<?>) key;
        if (!(key instanceof String) || !((String) key).startsWith(OPTION_PREFIX)) return null;
        String name = ((String) key).substring(OPTION_PREFIX.length());
        for (Field field : CaptureRequest.class.getFields()) {
            if (field.getType() != CaptureRequest.Key.class || !Modifier.isStatic(field.getModifiers())) continue;
            try {
                CaptureRequest.Key<?> candidate = (CaptureRequest.Key<?>) field.get(null);
                if (candidate.getName().equals(name)) return candidate;
            } catch (IllegalAccessException ignored) {
                // Public fields are readable.
            }
        }
        return null;
    }
}
