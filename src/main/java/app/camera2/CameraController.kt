/*
 * Drives a CameraX session that binds a fixed-rate 4:3 preview and a small RGBA analysis stream,
 * and feeds frame data into a BeautyRenderer. startCamera needs cameraProvider and lifecycleOwner
 * to be set and rebinds everything on each call. switchLens flips lensFacing and calls
 * startCamera, restoring the old lens if that throws. analyzeLuma samples face brightness into
 * faceLuma, and updateExposure turns it into a rate-limited exposure compensation index that it
 * keeps at or below 0. toBitmap reuses cached bitmaps between frames, while configure and
 * applyStreamingMode push the low-end mode and output height into the renderer.
 */
package app.camera2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Trace
import android.util.Range
import android.util.Size
import androidx.camera.camera2.pipe.integration.impl.Camera2ImplConfig
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageAnalysisConfig
import androidx.camera.core.impl.ImageOutputConfig
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import app.effects.BeautyRenderer
import app.effects.GlRenderThread
import app.effects.GpuState
import app.effects.LensFacing
import app.effects.NamedThreadFactory
import app.effects.PreviewCallback
import app.effects.TaskRunner2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sign

class CameraController(
    val context: Context,
    @JvmField val renderer: BeautyRenderer,
    val renderThread: GlRenderThread,
) {
    // Single background thread for frame analysis.
    val executor: ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(2))
    /**
     * startCamera returns without binding while this or cameraProvider is null.
     */
    var lifecycleOwner: LifecycleOwner? = null
    var cameraProvider: ProcessCameraProvider? = null
    /**
     * Set by each successful bind; updateExposure does nothing until both this and imageAnalysis
     * are non-null.
     */
    var cameraBinding: Camera? = null
    var imageAnalysis: ImageAnalysis? = null
    @JvmField var currentLens: LensFacing? = null
    /**
     * The lens startCamera binds; switchLens changes it and puts the old value back if the rebind
     * throws.
     */
    @JvmField var lensFacing: LensFacing = LensFacing.FRONT

    /**
     * Stamped from elapsedRealtime when switchLens starts a rebind, and cleared to 0 if that
     * rebind fails.
     */
    @JvmField @Volatile
    var lensSwitchStart: Long = 0L

    /**
     * Reset to 0 at the start of each switch.
     */
    @JvmField @Volatile
    var lensSwitchEnd: Long = 0L

    @JvmField var paused: Boolean = false
    var backend: String = ""
    var resolution: Int = 540
    var lastSampleTime: Long = 0L

    var fullBitmap: Bitmap? = null
    var cropBitmap: Bitmap? = null
    var cropCanvas: Canvas? = null
    val cropRect = Rect()
    var lastSampleFrames: Int = 0

    @Volatile
    var faceExposure: Boolean = true
        // Mirrored into the renderer.
        set(value) {
            field = value
            renderer.faceExposure = value
            // Posts CameraStateTask kind 1 to the main looper after every write, even when the
            // value is unchanged.
            mainHandler.post(CameraStateTask(this, 1))
        }

    /**
     * Sent as the preview's NOISE_REDUCTION_MODE, so a change applies only at the next
     * startCamera.
     */
    @Volatile
    var noiseReduction: Int = 2

    // --- R69_EXP: face-driven exposure compensation state. ---
    val meterRegion = FloatArray(4)
    /**
     * Also lets analyzeLuma run while faceExposure is off, and lets FrameResultListener copy
     * exposure, ISO and AE state into this controller.
     */
    var verbose: Boolean = false

    @Volatile
    var frameLogging: Boolean = false

    @Volatile
    var lastFrameLogTime = 0L
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Face box filled by analyzeLuma. updateExposure fills meterRegion instead, so the two methods
     * never write into the same array.
     */
    val region = FloatArray(4)
    var governor: GpuState? = null

    @Volatile
    var faceLuma = -1f // mean luma sampled inside the face region
    /**
     * Exposure compensation index last sent to the camera. updateExposure keeps it at or below 0,
     * and startCamera resets it to 0.
     */
    var evIndex = 0
    /**
     * Starts at 0, so the first eligible updateExposure call is not held back by the 600 ms gap.
     */
    var lastEvChangeTime = 0L

    @Volatile
    var lastLumaTime = 0L
    var lastFaceTime = 0L
    var lastLogTime = 0L

    /**
     * Together with iso and aeState, filled by FrameResultListener only while verbose is set;
     * aeState stays -1 until then.
     */
    @Volatile
    var exposureTime = 0L

    @Volatile
    var iso = 0

    @Volatile
    var aeState = -1

    /**
     * Incremented once for each completed capture result by FrameResultListener.
     */
    val frameCounter = AtomicInteger()

    fun switchLens(): LensFacing? {
        val previous = lensFacing
        val next = if (previous == LensFacing.FRONT) LensFacing.BACK else LensFacing.FRONT
        // Gives up when the device has no camera facing the other way.
        cameraProvider?.let {
            // runCatching turns any other failure of the check into false, so errors also abort
            // the switch. With no provider the check is skipped and the switch goes ahead.
            val hasCamera = runCatching {
                val selector = if (next == LensFacing.FRONT) {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                } else {
                    CameraSelector.DEFAULT_BACK_CAMERA
                }
                val has = it
                Trace.beginSection("CX:hasCamera")
                var found = false
                try {
                    // require throws IllegalArgumentException on false; the catch below absorbs it
                    // and found stays false.
                    require(has.hasCamera(selector))
                    found = true
                } catch (e: IllegalArgumentException) {
                    // No camera matches the selector.
                } finally {
                    Trace.endSection()
                }
                found
            }.getOrDefault(false)
            if (!hasCamera) {
                return null
            }
        }

        lensFacing = next
        lensSwitchStart = SystemClock.elapsedRealtime()
        lensSwitchEnd = 0L
        // Frozen across the rebind.
        renderer.outputFrozen = true
        try {
            startCamera()
        } catch (throwable: Throwable) {
            // Restores the old lens and tries to rebind it. A second failure is swallowed, so the
            // original throwable is the one rethrown.
            lensFacing = previous
            lensSwitchStart = 0L
            runCatching { startCamera() }
            // On success the output stays frozen here; only this failure path clears the flag.
            renderer.outputFrozen = false
            throw throwable
        }

        return lensFacing
    }

    /**
     * Used as a fixed AE target range [targetFps, targetFps], so 30 gives 30..30. Only startCamera
     * reads it.
     */
    var targetFps = 30

    @JvmField var rotationDegrees = -1

    fun startCamera() {
        // Without a provider or lifecycle owner this is a silent no-op, which also lets switchLens
        // go ahead when nothing is bound.
        val provider = cameraProvider ?: return
        val lifecycle = lifecycleOwner ?: return
        val overrideMode = Config.OptionPriority.ALWAYS_OVERRIDE

        val previewBuilder = Preview.Builder()
        // Inserted with ALWAYS_OVERRIDE so these request values take precedence when CameraX
        // merges options.
        previewBuilder.mutableConfig.insertOption(
            Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE),
            overrideMode,
            Range(targetFps, targetFps),
        )
        previewBuilder.mutableConfig.insertOption(Camera2ImplConfig.createCaptureRequestOption(CaptureRequest.NOISE_REDUCTION_MODE), overrideMode, noiseReduction)
        previewBuilder.mutableConfig.insertOption(Camera2ImplConfig.SESSION_CAPTURE_CALLBACK_OPTION, FrameResultListener(this@CameraController))
        // 4:3 target resolution.
        val previewResolution = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy(AspectRatio.RATIO_4_3, AspectRatioStrategy.FALLBACK_RULE_AUTO))
            .setResolutionStrategy(ResolutionStrategy(Size(1280, 960), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build()
        previewBuilder.mutableConfig.insertOption(ImageOutputConfig.OPTION_RESOLUTION_SELECTOR, previewResolution)
        val preview = previewBuilder.build()
        preview.setSurfaceProvider(PreviewCallback(this, 15))

        val analysisBuilder = ImageAnalysis.Builder()
        // RGBA output lets analyzeLuma and toBitmap read bytes 0..2 of each pixel as red, green
        // and blue.
        analysisBuilder.mutableConfig.insertOption(ImageAnalysisConfig.OPTION_OUTPUT_IMAGE_FORMAT, ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
        val analysisResolution = ResolutionSelector.Builder()
            .setResolutionStrategy(ResolutionStrategy(Size(256, 256), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
            .build()
        analysisBuilder.mutableConfig.insertOption(ImageOutputConfig.OPTION_RESOLUTION_SELECTOR, analysisResolution)
        // Frames the analyzer cannot keep up with are dropped, so it only gets the newest one.
        analysisBuilder.mutableConfig.insertOption(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        val analysisConfig = ImageAnalysisConfig(OptionsBundle.from(analysisBuilder.mutableConfig))
        ImageOutputConfig.validateConfig(analysisConfig)
        val analysis = ImageAnalysis(analysisConfig)
        // Read once, so the analyzer and the camera selector use the same lens even if lensFacing
        // changes meanwhile.
        val lens = lensFacing
        analysis.setAnalyzer(executor, FrameListener(this@CameraController, lens))

        // Clears every bound use case first, so each call replaces the whole session.
        provider.unbindAll()
        cameraBinding = provider.bindToLifecycle(
            lifecycle,
            if (lens == LensFacing.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            analysis,
        )
        imageAnalysis = analysis
        // Compensation bookkeeping restarts at 0 for the new binding.
        evIndex = 0

        // Removing before posting keeps at most one pending reopenTask on the main handler.
        mainHandler.removeCallbacks(reopenTask)
        mainHandler.post(reopenTask)
    }

    val reopenTask = TaskRunner2(this, 1)

    fun analyzeLuma(frame: ImageProxy) {
        // Skips when neither faceExposure nor verbose is set, or when BeautyRenderer reports no
        // recent face box; that check is also what fills region.
        if ((!faceExposure && !verbose) || !BeautyRenderer.hasRecentFaceBox(renderer, region)) return
        val plane = frame.planes[0]
        val buf = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val width = frame.width
        val height = frame.height
        // 8x8 grid over the middle 60% of the face region. The region is
        // [left, top, right, bottom], normalized to the frame size.
        val w = region[2] - region[0]
        val h = region[3] - region[1]
        val x1 = w * 0.20f + region[0]
        val y1 = 0.20f * h + region[1]
        var sum = 0
        var count = 0
        for (i in 0 until 8) {
            // Rows sit at the centres of 8 bands. For example, top 0.1 and bottom 0.7 give h =
            // 0.6, y1 = 0.22 and a first row at 0.22 + 0.5 * 0.36 / 8 = 0.2425 of the height.
            // coerceIn keeps the index inside the frame when the box reaches past an edge.
            val py = (((i + 0.5f) * (0.60f * h) / 8f + y1) * height).toInt().coerceIn(0, height - 1)
            val rowOffset = py * rowStride
            for (j in 0 until 8) {
                val px = (((j + 0.5f) * (w * 0.60f) / 8f + x1) * width).toInt().coerceIn(0, width - 1)
                val offset = rowOffset + px * pixelStride
                // Weighted 299/587/114 luma with integer division: (100, 150, 50) gives 123650 /
                // 1000 = 123, and white gives 255.
                sum += (
                    (buf[offset].toInt() and 0xFF) * 299 +
                        (buf[offset + 1].toInt() and 0xFF) * 587 +
                        (buf[offset + 2].toInt() and 0xFF) * 114
                    ) / 1000
                ++count
            }
        }
        // count is always 64 here, so this is the mean of the 64 samples.
        faceLuma = sum.toFloat() / count
        // updateExposure only trusts faceLuma for 500 ms after this time.
        lastLumaTime = SystemClock.elapsedRealtime()
    }

    fun configure(resolution: Int, fps: Int, lowEnd: Boolean, autoLowEnd: Boolean) {
        this.resolution = resolution
        // Low-end mode sets backend to gpu. The governor exists only when autoLowEnd is set.
        backend = if (lowEnd) "gpu" else ""
        governor = if (autoLowEnd) GpuState(lowEnd, fps) else null
        lastSampleTime = 0L
        // Takes the non-immediate path, which also resets the fade level and may hand
        // appliedPreset to pendingResult.
        applyStreamingMode(lowEnd, false)
    }

    // Copies the RGBA frame into a bitmap; crops it when the row padding or
    // the crop rect leave more than the visible image.
    fun toBitmap(frame: ImageProxy): Bitmap {
        val height = frame.height
        val plane = frame.planes[0]
        val width = frame.width
        // Row width in pixels including padding. rowStride 1088, pixelStride 4 and width 256 give
        // (1088 - 1024) / 4 + 256 = 272, so the bitmap rows match the buffer rows.
        val rowPixels = (plane.rowStride - plane.pixelStride * width) / plane.pixelStride + width
        var full = fullBitmap
        // The cached bitmap is reused while its size matches, so the next call overwrites the
        // bitmap returned here; callers must finish with it before then.
        if (full == null || full.width != rowPixels || full.height != height) {
            full = Bitmap.createBitmap(rowPixels, height, Bitmap.Config.ARGB_8888)
            fullBitmap = full
        }
        full.copyPixelsFromBuffer(plane.buffer)
        val crop = frame.cropRect
        // The full bitmap is returned directly only when rows have no padding and the crop covers
        // the whole frame.
        if (rowPixels == width && crop.left == 0 && crop.top == 0 && crop.width() == width && crop.height() == height) {
            return full
        }
        var cropped = cropBitmap
        // cropCanvas is created together with cropBitmap, which is why the non-null assertion
        // below holds.
        if (cropped == null || cropped.width != crop.width() || cropped.height != crop.height()) {
            cropped = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888)
            cropBitmap = cropped
            cropCanvas = Canvas(cropped)
        }
        // The destination is the whole cropped bitmap, so the crop area is copied 1:1.
        cropRect.set(0, 0, crop.width(), crop.height())
        cropCanvas!!.drawBitmap(full, crop, cropRect, null)
        return cropped
    }

    fun updateExposure() {
        val binding = cameraBinding ?: return
        imageAnalysis ?: return

        val now = SystemClock.elapsedRealtime()
        val exposureState = binding.cameraInfo.exposureState

        if (!faceExposure) {
            // Turning face exposure off returns compensation to 0 once instead of on every call.
            if (evIndex != 0) {
                evIndex = 0
                binding.cameraControl.setExposureCompensationIndex(0)
            }
            if (verbose && now - lastLogTime >= 1_000L) {
                lastLogTime = now
                String.format(
                    "R69_EXP OFF faceLuma=%.0f exposureMs=%.1f iso=%d aeState=%d",
                    faceLuma,
                    exposureTime / 1_000_000.0,
                    iso,
                    aeState
                )
            }
            return
        }

        // Fills meterRegion and reports whether a recent face box exists; lastFaceTime records the
        // last call that saw one.
        val meter = BeautyRenderer.hasRecentFaceBox(renderer, meterRegion)

        if (meter) lastFaceTime = now
        // Index changes are at least 600 ms apart. Without compensation support, only the log
        // below runs.
        if (exposureState.isExposureCompensationSupported && now - lastEvChangeTime >= 600L) {
            // A zero or negative step returns at once, which also skips the verbose log.
            val step = exposureState.exposureCompensationStep.toFloat().takeIf { it > 0f } ?: return

            // Clamp to the device range and to -1..0 EV, so compensation only darkens.
            var min = exposureState.exposureCompensationRange.lower
            var max = exposureState.exposureCompensationRange.upper
            // With a 1/6 EV step, minIndex = max(lower, rint(-6)) is -6 when the device range
            // allows it, and maxIndex = min(upper, 0) is 0.
            val minIndex = kotlin.math.max(min, Math.rint((-1f / step).toDouble()).toFloat().toInt())
            val maxIndex = kotlin.math.min(max, Math.rint((0f / step).toDouble()).toFloat().toInt())

            val target = faceLuma
            val faceFresh = (now - lastLumaTime) < 500L && (now - lastEvChangeTime) >= 600L
            // One third of an EV in index units, at least 1; a 1/6 EV step gives 2.
            val faceSteps = kotlin.math.max(1, Math.rint((0.33333333f / step).toDouble()).toFloat().toInt())

            var next = evIndex
            // target >= 0 excludes the -1 no-sample value. Because maxIndex is 0, stepping up only
            // undoes earlier darkening: at evIndex -4, a luma of 50 adds 4 to reach 0, while a
            // luma of 150 lowers 0 to -2.
            if (meter && faceFresh && target >= 0f) {
                // Dark faces step up (twice as fast below 60), bright faces step down.
                if (target < 95f) next += if (target < 60f) faceSteps * 2 else faceSteps
                else if (target > 135f) next -= faceSteps
            } else if (!meter && (now - lastFaceTime) > 2_000L && next != 0) {
                // A long absence starts easing the bias back to neutral.
                next = if (kotlin.math.abs(next) <= faceSteps) 0 else evIndex - evIndex.sign * faceSteps
            }

            // Only a changed index is sent to the camera and restarts the 600 ms gap.
            var clamped = next.coerceIn(minIndex, maxIndex)
            if (clamped != evIndex) {
                evIndex = clamped
                lastEvChangeTime = now
                binding.cameraControl.setExposureCompensationIndex(clamped)
            }
        }

        if (verbose && now - lastLogTime >= 1_000L) {
            lastLogTime = now
            String.format(
                "R69_EXP faceLuma=%.0f evIndex=%d evStep=%s regionActive=%b face=%b exposureMs=%.1f iso=%d aeState=%d autoExposure=%.2f",
                faceLuma,
                evIndex,
                exposureState.exposureCompensationStep,
                false,
                meter,
                exposureTime / 1_000_000.0,
                iso,
                aeState,
                renderer.autoExposure
            )
        }
    }

    fun applyStreamingMode(active: Boolean, immediate: Boolean) {
        // Cancels any pending delayedStart, so the newest call decides whether one is scheduled.
        mainHandler.removeCallbacks(delayedStart)
        if (immediate) {
            renderer.lowEndFade.active = active
        } else {
            // The non-immediate path also resets the fade level to 1. When the filter flag flips,
            // it tries to place appliedPreset into pendingResult.
            renderer.lowEndFade.active = active
            renderer.lowEndFade.level = 1.0f
            if (renderer.lowEndFilter != active) {
                renderer.lowEndFilter = active
                val pending = renderer.pendingResult
                val preset = renderer.appliedPreset
                // compareAndSet succeeds only while pendingResult is null. If another value is
                // already there, the loop stops without replacing it.
                while (!pending.compareAndSet(null, preset)) {
                    if (pending.get() != null) break
                }
            }
        }

        // The height changes below apply only at resolution 540; other resolutions return after
        // the filter update.
        if (resolution != 540) return
        renderer.setAutoResolutionEnabled(false)

        // Deactivating, or any non-immediate call, sets the height at once: 480 while active, 540
        // otherwise. An immediate activation instead posts delayedStart after 1.1 s.
        if (!active || !immediate) {
            renderer.setHeight(if (active) 480 else 540)
            return
        }
        mainHandler.postDelayed(delayedStart, 1_100L)
    }

    val delayedStart = CameraStateTask(this, 0)

    companion object {
        @JvmField
        var initialized = false
    }
}
