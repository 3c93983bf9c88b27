// Stand-in for CameraX's ProcessCameraProvider together with the camera it drives: binding use
// cases to a lifecycle opens a lens that, while the lifecycle is started, draws preview frames
// into the provided Surface and hands RGBA analysis images to the analyzer at the requested rate;
// each preview frame's capture result goes to the session capture callback the Preview was given.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.view.Surface;
import androidx.camera.camera2.pipe.integration.impl.Camera2ImplConfig;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ExposureState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import app.capture.ImageFrame;
import com.google.common.util.concurrent.ListenableFuture;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    private final Context context;
    private final List<LensDevice> bound = new ArrayList<>();

    private ProcessCameraProvider(Context context) {
        this.context = context;
    }

    /**
     * The future is already complete here; CameraX completes it only once camera initialization
     * finishes.
     */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null) instance = new ProcessCameraProvider(context.getApplicationContext());
        ResolvableFuture<ProcessCameraProvider> f = ResolvableFuture.create();
        f.set(instance);
        return f;
    }

    /** Lens facings the camera service lists; a host that lists none has a front and a back lens. */
    private Set<Integer> lenses() {
        Set<Integer> out = new HashSet<>();
        try {
            CameraManager cm = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cm.getCameraIdList();
            if (ids.length == 0) {
                out.add(CameraSelector.LENS_FACING_FRONT);
                out.add(CameraSelector.LENS_FACING_BACK);
            }
            for (String id : ids) {
                Integer facing = cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) out.add(CameraSelector.LENS_FACING_FRONT);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) out.add(CameraSelector.LENS_FACING_BACK);
            }
        } catch (Exception e) {
            // No camera service: no lens.
        }
        return out;
    }

    public boolean hasCamera(CameraSelector selector) {
        return lenses().contains(selector.getLensFacing());
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (!hasCamera(selector)) {
            throw new IllegalArgumentException("No available camera can be found");
        }
        // CameraX must be called on the main thread and rejects a use case only when it is bound
        // to a different lifecycle; here any thread may call, and any use case that is already
        // bound throws.
        for (LensDevice d : bound) {
            for (UseCase u : useCases) {
                if (d.useCases.contains(u)) throw new IllegalStateException("use case already bound");
            }
        }
        LensDevice device = new LensDevice(owner, selector.getLensFacing(), useCases);
        bound.add(device);
        device.attach();
        return device;
    }

    public synchronized void unbindAll() {
        for (LensDevice d : bound) d.close();
        bound.clear();
    }

    public synchronized boolean isBound(UseCase useCase) {
        for (LensDevice d : bound) if (d.useCases.contains(useCase)) return true;
        return false;
    }

    /** One open lens with its use cases. */
    private static final class LensDevice implements Camera, CameraInfo, CameraControl, ExposureState,
            LifecycleEventObserver {
        final LifecycleOwner owner;
        final int lensFacing;
        final List<UseCase> useCases = new ArrayList<>();
        final Handler main = new Handler(Looper.getMainLooper());
        final HandlerThread thread = new HandlerThread("CameraX-device");
        Handler handler;
        volatile boolean running;
        volatile boolean closed;
        volatile int exposureIndex;
        SurfaceRequest surfaceRequest;
        final AtomicBoolean imageOut = new AtomicBoolean();
        long frameNumber;
        /** When the next frame is due (ns, the sensor clock): the stream keeps its rate from its start. */
        long nextFrameNs;

        LensDevice(LifecycleOwner owner, int lensFacing, UseCase[] useCases) {
            this.owner = owner;
            this.lensFacing = lensFacing;
            for (UseCase u : useCases) this.useCases.add(u);
        }

        void attach() {
            thread.start();
            handler = new Handler(thread.getLooper());
            // The lens follows the state the lifecycle is in now, then its changes.
            Runnable observe = () -> {
                owner.getLifecycle().addObserver(this);
                onStateChanged(owner, Lifecycle.Event.ON_ANY);
            };
            if (Looper.myLooper() == Looper.getMainLooper()) observe.run(); else main.post(observe);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            Lifecycle.State state = source.getLifecycle().getCurrentState();
            if (state == Lifecycle.State.DESTROYED) {
                close();
            } else if (state.isAtLeast(Lifecycle.State.STARTED)) {
                open();
            } else {
                running = false;
            }
        }

        private Preview preview() {
            for (UseCase u : useCases) if (u instanceof Preview) return (Preview) u;
            return null;
        }

        private ImageAnalysis analysis() {
            for (UseCase u : useCases) if (u instanceof ImageAnalysis) return (ImageAnalysis) u;
            return null;
        }

        private static Size boundSize(Config config, Size fallback) {
            ResolutionSelector rs = config.retrieveOption(ImageOutputConfig.OPTION_RESOLUTION_SELECTOR, null);
            if (rs == null || rs.getResolutionStrategy() == null) return fallback;
            return rs.getResolutionStrategy().getBoundSize();
        }

        /** Frame interval from the preview's AE target fps range (its upper end), 30 fps by default. */
        private long frameIntervalNs() {
            Preview p = preview();
            if (p != null) {
                Object range = p.getCurrentConfig().retrieveOption(
                        Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE), null);
                if (range instanceof Range && ((Range<?>) range).getUpper() instanceof Integer) {
                    int fps = (Integer) ((Range<?>) range).getUpper();
                    if (fps > 0) return 1_000_000_000L / fps;
                }
            }
            return 1_000_000_000L / 30;
        }

        private synchronized void open() {
            if (running || closed) return;
            running = true;
            Preview p = preview();
            if (p != null && surfaceRequest == null && p.getSurfaceProvider() != null) {
                surfaceRequest = new SurfaceRequest(boundSize(p.getCurrentConfig(), new Size(1280, 960)));
                p.getSurfaceProvider().onSurfaceRequested(surfaceRequest);
            }
            nextFrameNs = SystemClock.elapsedRealtimeNanos();
            handler.post(this::frame);
        }

        synchronized void close() {
            if (closed) return;
            closed = true;
            running = false;
            main.post(() -> owner.getLifecycle().removeObserver(this));
            thread.quitSafely();
            if (surfaceRequest != null) surfaceRequest.finish();
        }

        /** One sensor frame: into the preview Surface and, when the last image was closed, to the analyzer. */
        private void frame() {
            if (!running) return;
            frameNumber++;
            long ts = SystemClock.elapsedRealtimeNanos();
            SurfaceRequest req = surfaceRequest;
            Surface surface = req != null ? req.getProvidedSurface() : null;
            if (surface != null && surface.isValid()) {
                try {
                    Canvas c = surface.lockCanvas(null);
                    c.drawColor(Color.rgb(180, 140, 120));
                    surface.unlockCanvasAndPost(c);
                } catch (Exception | LinkageError e) {
                    // A Surface that cannot be drawn on by the CPU drops the frame.
                }
            }
            reportCapture(ts);
            ImageAnalysis a = analysis();
            if (a != null && a.getAnalyzer() != null && a.getExecutor() != null && imageOut.compareAndSet(false, true)) {
                ImageAnalysisConfig cfg = a.getCurrentConfig();
                // The bound size is used as it is, with 640x480 when there is no selector; CameraX
                // picks a size the camera supports from the selector's strategies.
                Size size = boundSize(cfg, new Size(640, 480));
                int w = size.getWidth();
                int h = size.getHeight();
                ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4);
                // A flat, lit scene whose brightness follows the exposure index.
                int level = Math.max(0, Math.min(255, 128 + exposureIndex * 8));
                for (int i = 0; i < w * h; i++) {
                    rgba.put((byte) level).put((byte) (level * 3 / 4)).put((byte) (level * 2 / 3)).put((byte) 255);
                }
                rgba.rewind();
                // Sensors are mounted at 270 degrees (front) and 90 degrees (back).
                int rotation = lensFacing == CameraSelector.LENS_FACING_FRONT ? 270 : 90;
                // Always RGBA here, whatever output format the ImageAnalysis asked for; CameraX
                // delivers YUV_420_888 unless RGBA was requested.
                ImageFrame image = new ImageFrame(w, h, ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888, rgba, w * 4,
                        new Rect(0, 0, w, h), new ImageFrame.FrameInfo(rotation, ts), () -> imageOut.set(false));
                ImageAnalysis.Analyzer analyzer = a.getAnalyzer();
                try {
                    a.getExecutor().execute(() -> analyzer.analyze(image));
                } catch (java.util.concurrent.RejectedExecutionException e) {
                    // The analyzer's executor is gone: the frame is dropped.
                    image.close();
                }
            }
            // The next frame on the stream's grid; one already late is skipped, as a sensor does.
            long now = SystemClock.elapsedRealtimeNanos();
            long interval = frameIntervalNs();
            do nextFrameNs += interval; while (nextFrameNs < now);
            handler.postDelayed(this::frame, (nextFrameNs - now + 999_999) / 1_000_000);
        }

        /** The frame's capture result (ISO, exposure and frame time, frame number) to the session capture callback. */
        private void reportCapture(long ts) {
            Preview p = preview();
            CameraCaptureSession.CaptureCallback callback = p == null ? null
                    : p.getCurrentConfig().retrieveOption(Camera2ImplConfig.SESSION_CAPTURE_CALLBACK_OPTION, null);
            if (callback == null) return;
            // Auto-exposure over the flat scene: 10 ms at ISO 200, scaled by the compensation (1/6 EV a step),
            // the exposure time capped by the frame time and the rest made up by gain.
            long frameNs = frameIntervalNs();
            double ev = Math.pow(2, exposureIndex / 6.0);
            long exposureNs = Math.min(frameNs, (long) (10_000_000L * ev));
            int iso = (int) Math.round(200 * ev * 10_000_000L / exposureNs);
            CaptureRequest request = new CaptureRequest.Builder(new CameraMetadataNative(), false, -1,
                    String.valueOf(lensFacing), Collections.emptySet()).build();
            TotalCaptureResult result = new TotalCaptureResult(new CameraMetadataNative(), 0);
            try {
                java.lang.reflect.Field values = CaptureResult.class.getDeclaredField("mResults");
                values.setAccessible(true);
                CameraMetadataNative m = (CameraMetadataNative) values.get(result);
                m.set(CaptureResult.SENSOR_SENSITIVITY, iso);
                m.set(CaptureResult.SENSOR_EXPOSURE_TIME, exposureNs);
                m.set(CaptureResult.SENSOR_FRAME_DURATION, frameNs);
                m.set(CaptureResult.SENSOR_TIMESTAMP, ts);
                java.lang.reflect.Field number = CaptureResult.class.getDeclaredField("mFrameNumber");
                number.setAccessible(true);
                number.setLong(result, frameNumber);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            callback.onCaptureCompleted(session, request, result);
        }

        /** The capture session the frames belong to; CameraX alone sends it requests. */
        private final CameraCaptureSession session = new CameraCaptureSession() {
            @Override public CameraDevice getDevice() { throw new UnsupportedOperationException(); }
            @Override public void prepare(Surface surface) { }
            @Override public void prepare(int maxCount, Surface surface) { }
            @Override public void tearDown(Surface surface) { }
            @Override public void finalizeOutputConfigurations(java.util.List<OutputConfiguration> configs) { }
            @Override public int capture(CaptureRequest r, CaptureCallback c, Handler h) { throw new UnsupportedOperationException(); }
            @Override public int captureBurst(java.util.List<CaptureRequest> r, CaptureCallback c, Handler h) { throw new UnsupportedOperationException(); }
            @Override public int setRepeatingRequest(CaptureRequest r, CaptureCallback c, Handler h) { throw new UnsupportedOperationException(); }
            @Override public int setRepeatingBurst(java.util.List<CaptureRequest> r, CaptureCallback c, Handler h) { throw new UnsupportedOperationException(); }
            @Override public void stopRepeating() { }
            @Override public void abortCaptures() { }
            @Override public boolean isReprocessable() { return false; }
            @Override public Surface getInputSurface() { return null; }
            @Override public void close() { LensDevice.this.close(); }
        };

        @Override public CameraControl getCameraControl() { return this; }

        @Override public CameraInfo getCameraInfo() { return this; }

        @Override public ExposureState getExposureState() { return this; }

        @Override public int getLensFacing() { return lensFacing; }

        /**
         * Fixed by facing here; CameraX reads the sensor orientation the device reports.
         */
        @Override public int getSensorRotationDegrees() { return lensFacing == CameraSelector.LENS_FACING_FRONT ? 270 : 90; }

        @Override public int getExposureCompensationIndex() { return exposureIndex; }

        /**
         * Range, step and support are fixed here; CameraX reads them from the device's
         * characteristics.
         */
        @Override public Range<Integer> getExposureCompensationRange() { return new Range<>(-12, 12); }

        @Override public Rational getExposureCompensationStep() { return new Rational(1, 6); }

        @Override public boolean isExposureCompensationSupported() { return true; }

        @Override
        public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
            ResolvableFuture<Integer> f = ResolvableFuture.create();
            if (closed) {
                f.setException(new OperationCanceledException("Camera is not active."));
            } else if (!getExposureCompensationRange().contains(value)) {
                f.setException(new IllegalArgumentException("Requested ExposureCompensation " + value + " is not within valid range"));
            } else {
                // Takes effect and completes at once here; CameraX completes the future only after
                // auto-exposure has applied the new value.
                exposureIndex = value;
                f.set(value);
            }
            return f;
        }
    }
}
