/*
 * Holds the shared per-frame state of the face pipeline and turns a 478-point landmark array into
 * vertex buffers for the renderer. Each build reads the view geometry (width, height, mirrored,
 * sensorRotation, zoom, pan, crop) into locals once. Every landmark then goes through PolygonMath
 * into crop space and is normalised to a box around the face oval, which the overlay, zone and
 * makeup builds each pad differently. Keyframes guarded by snapshotLock feed sampleLandmarks,
 * which picks exact, blended, clamped or fallback landmarks, while updatePresence and trackMotion
 * turn each result into fade alphas and a motion hold. Submission latency, per-second counts and
 * stage failures each have their own lock or atomic.
 */
package app.effects

import android.content.Context
import android.os.SystemClock
import app.capture.CaptureController
import app.reader.ReaderFunction
import com.gravix.effects.EffectsPackException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Keeps per-frame face tracking state and builds the overlay, zone and makeup meshes
 * from landmark arrays (478 points, x/y/z each).
 */
class FaceTrackerEngine(
    val context: Context,
    val perf: PerfStats,
    val capture: CaptureController,
) {
    /**
     * Set by onPackMissing to the hook reader current at the time the pack was found missing.
     */
    var packReader: ReaderFunction? = null
    /**
     * Reset to 0 together with the keyframe slots in setActive.
     */
    var kfCursor = 0
    /**
     * Written only inside setActive under snapshotLock, and read without a lock by getActive.
     */
    @Volatile private var active = false
    var pendingPixels: IntArray? = null
    /**
     * Every return path of sampleLandmarks leaves this false.
     */
    var extrapolated = false
    @Volatile var smoothedYaw = 0f
    @Volatile var smoothedPitch = 0f
    /**
     * When true, sampleLandmarks refuses to blend two keyframes whose pose differs by more than
     * its yaw, pitch and roll steps.
     */
    @Volatile var poseGate = false
    @Volatile var smoothedRoll = 0f
    /**
     * Counts the forward shifts actually applied in the CLAMP branch of sampleLandmarks.
     */
    @Volatile var clampCount = 0L
    @Volatile var cropLeft = 0f
    @Volatile var cropTop = 0f
    @Volatile var cropRight = 0f
    @Volatile var ready = false
    @Volatile var cropBottom = 0f
    @Volatile var lastFrameTimeNs = 0L
    @Volatile var frameRotation = 0
    @Volatile var lastResultTimeNs = 0L

    // Motion hold: timestamps up to this value count as "moving".
    @Volatile var motionHoldUntil = 0L
    /**
     * Centre and pose from the previous trackMotion call. The next call compares against them to
     * decide whether the face moved.
     */
    var lastMotionX = 0f
    var lastMotionY = 0f
    var lastMotionYaw = 0f
    var lastMotionPitch = 0f
    var lastMotionRoll = 0f

    /**
     * View size that every mapping call receives. A value of zero or below makes buildOverlay,
     * buildZone and buildMakeup skip their work, and it is the divisor in horizontalScale and
     * verticalScale.
     */
    @Volatile var width = 0f
    @Volatile var height = 0f
    @Volatile var pan = 0f
    @Volatile var zoom = 0f
    /**
     * Raw frame size. It is divided by width and height to give the raw-to-view scale.
     */
    @Volatile var rawWidth = 0
    @Volatile var rawHeight = 0
    @Volatile var outputWidth = 0
    @Volatile var outputHeight = 0
    var edgeIndices: IntArray? = null
    var pendingWidth = 0
    var pendingHeight = 0
    @Volatile var packRequested = false

    // Presence ramps (0..1) and the state behind them.
    @Volatile var faceAlpha = 0f
    @Volatile var effectAlpha = 0f
    @Volatile var faceVisible = false
    /**
     * True from a present frame until a frame at least 200 ms after the last sighting. While it
     * holds, the fade start times are kept.
     */
    var streakActive = false
    /**
     * Presence from the previous updatePresence call. The first absent call after a present one
     * captures the loss levels.
     */
    var wasPresent = false
    /**
     * Start of the faceAlpha ramp. It is backdated on the first sighting and reset to 0 when a
     * streak ends.
     */
    var fadeStartMs = 0L
    /**
     * faceAlpha and effectAlpha as they stood on the first missing frame. The fade-out scales
     * these, not the live values.
     */
    var faceAlphaAtLoss = 0f
    var effectStartMs = 0L
    var effectAlphaAtLoss = 0f

    var sampleCount = 0
    var sampleIndex = 0
    var appliedBackend: Backend? = null
    var appliedModel: ModelVariant? = null
    /**
     * Set by onStageFailure when the failing stage has no model or path fallback. getPipelineLabel
     * reports it ahead of everything else.
     */
    @Volatile var failed = false
    @Volatile var lastError: String? = null
    /**
     * Receives text of the form "label: message" from onStageFailure and onPackMissing. Both
     * callers swallow anything it throws.
     */
    @Volatile var statusSink: ((Any?) -> Unit)? = null
    @Volatile var lastFrameIndex = 0
    var queueDepth = 0
    @Volatile var tilt = 0f
    /**
     * Set by onPackMissing and never cleared here, so getPipelineLabel keeps reporting
     * not_installed unless failed is also set.
     */
    @Volatile var packMissing = false
    /**
     * Guards the one-time status message in onPackMissing.
     */
    var packMissingReported = false
    /**
     * The detector path that was active when the pack was found missing.
     */
    var failedPath: DetectorPath? = null

    /**
     * Each build copies these view fields into locals once, so a write from another thread
     * mid-build cannot split one mesh across two values.
     */
    @Volatile var mirrored = true
    @Volatile var sensorRotation = 270
    val stateLock = Any()
    val cropRect = FloatArray(4)
    @Volatile var cropStamp = -1L

    init {
        EffectsRuntime.ensureLoaded()
        // compareAndSet installs the hook chain once per process, wrapping whatever chain was
        // present.
        if (EffectsRuntime.hooksInstalled.compareAndSet(false, true)) {
            val previous = EffectsHooks.chain
            EffectsHooks.chain = HookChain(previous, 0)
        }
    }

    /**
     * -1 means no face has been seen yet. updatePresence treats that as the first sighting and
     * shows the face at full alpha at once.
     */
    var lastSeenMs = -1L
    val frameClock = FrameClock()
    /**
     * Each landmark buffer holds 478 points × 3 (x, y, z) = 1434 floats.
     */
    val retargetA = FloatArray(1434)
    val retargetB = FloatArray(1434)
    val retargetC = FloatArray(1434)
    var smoothedAspect = -1f
    /**
     * Its drawCalls being null means no overlay layout exists. buildOverlay and buildZone both do
     * nothing in that case.
     */
    val overlayMesh = FaceTrackState()
    /**
     * Crop state passed to every PolygonMath mapping call in this class.
     */
    val crop = ViewTransform()
    /**
     * Twelve fixed slots. Only those marked valid count, and sampleLandmarks scans all of them, so
     * slot order does not matter.
     */
    val keyframes = Array(12) { TrackingSnapshot() }
    /**
     * Reset to -1 whenever setActive clears the keyframes.
     */
    var lastKeyframeTs = -1L
    val snapshotLock = Any()
    val stableLandmarks = FloatArray(1434)
    val faceFrame = Basis2D()
    val featureScan = FloatArray(18)
    /**
     * Starts as NaN and is set by every sampleLandmarks call. The FALLBACK branch copies
     * fallbackScale, which starts as NaN too.
     */
    var frameScale = Float.NaN
    /**
     * Turns on the forward shift in the CLAMP branch of sampleLandmarks when only past keyframes
     * exist.
     */
    @Volatile var mpClampEnabled = true
    val makeupMesh = LandmarkMeshBuilder()
    val smoothedLandmarks = FloatArray(1434)
    val selectedLandmarks = FloatArray(1434)
    @Volatile var fallbackScale = Float.NaN
    var lastScale = Float.NaN
    val featureScanPrev = FloatArray(18)
    val cornerCache = FloatArray(8) { -1f }
    /**
     * Held by startTasks for its whole body.
     */
    val packLock = Any()
    /**
     * onStageFailure moves these down the fallback chain, and getPipelineLabel reports them.
     */
    @Volatile var path = DetectorPath.DIRECT
    @Volatile var model = ModelVariant.LIGHT
    val toneState = PointFilterSet()
    @Volatile var backend = Backend.CPU
    /**
     * Total frames and face frames recorded since this engine was created. They are atomics, so
     * they are updated outside statsLock.
     */
    val frameCounter = AtomicLong()
    val faceCounter = AtomicLong()
    var runtimeGeneration = EffectsRuntime.generation.get()

    // Per-second frame and face counts over the last 60 seconds.
    val secondStamps = LongArray(60) { -1L }
    val framesPerSecond = IntArray(60)
    val facesPerSecond = IntArray(60)
    val statsLock = Any()
    val diagnostics = LandmarkFlags()

    init {
        Array(3) { StageBuffer() }
        AtomicReference<Any?>(null)
        lazy(DefaultInitializer)
        AtomicBoolean(false)
    }

    /**
     * Scratch x/y pair that mapCorners reuses for each of its four points.
     */
    val pointScratch = FloatArray(2)
    var lastStatsLogMs = -1L
    @Volatile var quality = QualityMode.ADAPTIVE
    var lastPaletteIndex = -1
    val colorTableA = IntArray(256)
    val colorTableB = IntArray(256)
    var lastMotionTs = -1L
    val motionLock = Any()
    var lastMotionLogMs = -1L

    // Ring of submitted frame timestamps with their submit time, for latency lookup.
    val ringTimestamps = LongArray(16) { -1L }
    val ringTimeNs = LongArray(16)
    var ringWriteIndex = 0
    val lockRing = Any()
    // Pending frame for FrameTrackingTask (timestamp, -1 = none; pixels in pendingPixels, pendingWidth × pendingHeight).
    var pendingTimestamp = -1L

    // Latency EMA (ms), whether velocity has a previous frame, and the reference size (px) that
    // scales the filter cutoff and the registration error.
    @Volatile var smoothedLatencyMs = 0f
    var prevValid = false
    @Volatile var pixelScale = 720f

    /**
     * Volatile read with no lock. The value can change right after it is returned.
     */
    fun getActive(): Boolean {
        return active
    }

    /**
     * Returns the overlay's own drawCalls list, not a copy, or null when no layout has been built.
     */
    fun getOverlayParts(): ArrayList<DrawCall>? {
        val parts = overlayMesh.drawCalls
        if (parts != null) {
            return parts
        }
        return null
    }

    /**
     * ensureBuilt runs first so parts is non-null.
     */
    fun getMakeupParts(): ArrayList<LookRegion> {
        val mesh = makeupMesh
        mesh.build()
        // Returns the builder's own regions list, the same one buildMakeup iterates.
        return mesh.regions!!
    }

    fun startTasks() {
        // Under packLock, this loads the runtime and then throws EffectsPackException on every
        // call. onStageFailure routes that exception to onPackMissing.
        synchronized(packLock) {
            SystemClock.elapsedRealtime()
            EffectsRuntime.ensureLoaded()
            throw EffectsPackException("MediaPipe Tasks (sdk-android-pack)")
        }
    }

    /**
     * Maps one raw x/y point into crop UV with the current view fields. mapCorners uses it for
     * each landmark.
     */
    fun mapPoint(x: Float, y: Float, out: FloatArray) {
        PolygonMath.toCropUv(x, y, width, height, mirrored, sensorRotation, zoom, pan, out, crop)
    }

    /**
     * Ring of the last 16 submissions. When more are in flight, the oldest entry is overwritten
     * and its latency is lost.
     */
    fun markSubmitted(timestamp: Long) {
        // The slot index is read before ringWriteIndex advances. For example, after writing slot
        // 15 the next submission writes slot 0.
        synchronized(lockRing) {
            val index = ringWriteIndex
            ringTimestamps[index] = timestamp
            ringTimeNs[index] = SystemClock.elapsedRealtimeNanos()
            ringWriteIndex = (ringWriteIndex + 1) % 16
        }
        // The submitted counter is incremented outside lockRing, because it is an atomic.
        perf.framesSubmitted.incrementAndGet()
    }

    /**
     * Drives faceAlpha and effectAlpha as 200 ms linear ramps. A detection gap shorter than 200 ms
     * keeps the streak alive, so a reappearing face resumes its ramp instead of restarting from 0.
     */
    fun updatePresence(nowMs: Long, present: Boolean) {
        // alpha stays 0 unless the fade-out branch sets it, and it becomes faceAlpha on every
        // absent frame.
        var alpha = 0f
        if (present) {
            val wasStreak = streakActive
            val fade: Float
            // On the very first sighting, the face fade start is backdated by 200 ms, so faceAlpha
            // is 1 at once. effectAlpha still ramps from 0.
            if (lastSeenMs < 0L) {
                fadeStartMs = nowMs - 200L
                fade = 1f
            } else {
                // A streak that has ended restarts the face ramp from now. Inside a live streak
                // fadeStartMs is kept, so the ramp continues.
                if (!wasStreak) {
                    fadeStartMs = nowMs
                }
                // For example, 120 ms after the ramp started gives faceAlpha 0.6, and 250 ms gives
                // 1.
                fade = ((nowMs - fadeStartMs).toFloat() / 200L).coerceIn(0f, 1f)
            }
            faceAlpha = fade
            if (!wasStreak) {
                effectStartMs = nowMs
            }
            // For example, 50 ms into a streak gives effectAlpha 0.25.
            effectAlpha = ((nowMs - effectStartMs).toFloat() / 200L).coerceIn(0f, 1f)
            streakActive = true
            lastSeenMs = nowMs
        } else {
            val seen = lastSeenMs
            // No face seen yet: effectAlpha is forced to 0, and faceAlpha gets the untouched alpha
            // of 0.
            if (seen < 0L) {
                effectAlpha = 0f
            } else {
                val elapsed = nowMs - seen
                // Values are captured only on the first missing frame after a present one. Later
                // misses fade from that captured level, not from the already-faded value.
                if (wasPresent) {
                    faceAlphaAtLoss = faceAlpha
                    effectAlphaAtLoss = effectAlpha
                }
                // The fade is linear from the captured value. For example, effectAlpha 0.6 at loss
                // and 50 ms elapsed gives 0.6*0.75 = 0.45. A negative elapsed (clock behind
                // lastSeenMs) ends the streak at once.
                if (0L <= elapsed && elapsed < 200L) {
                    val fadeOut = 1f - elapsed / 200f
                    effectAlpha = effectAlphaAtLoss * fadeOut
                    alpha = faceAlphaAtLoss * fadeOut
                } else {
                    // After 200 ms without a face the streak ends, so the next sighting ramps both
                    // alphas from 0 again.
                    streakActive = false
                    fadeStartMs = 0L
                    effectStartMs = 0L
                    effectAlpha = 0f
                }
            }
            faceAlpha = alpha
        }
        // Recorded after both branches, so the next absent call knows whether it is the first
        // miss.
        wasPresent = present
        faceVisible = present
    }

    fun applyTo(builder: TransformBuilder) {
        // Each volatile is read once, so the comparison and the copy into the builder use the same
        // values.
        val mirror = mirrored
        val rotation = sensorRotation
        val zoomNow = zoom
        val panNow = pan
        // Marks the builder stale only on a real change, so frames with unchanged geometry skip
        // rebuilding.
        if (mirror != builder.mirrored || rotation != builder.rotation || zoomNow != builder.zoom || panNow != builder.pan) {
            builder.mirrored = mirror
            builder.rotation = rotation
            builder.zoom = zoomNow
            builder.pan = panNow
            builder.upToDate = false
        }
    }

    /**
     * Extends motionHoldUntil to 400 ms past any frame that counts as moving. Timestamps here are
     * in milliseconds.
     */
    fun trackMotion(snapshot: TrackingSnapshot, timestamp: Long) {
        val last = lastMotionTs
        // A first sample, a zero size, or a timestamp that is not strictly newer all count as
        // motion. The last-seen values below are still overwritten.
        if (last >= 0L && snapshot.size > 0f && timestamp > last) {
            // dt is positive here, because timestamp > last was checked.
            val dt = timestamp - last
            if (dt < 1000L) {
                // Centre speed is measured in face sizes per second. For example, a 0.01 shift
                // with size 0.2 over 33 ms gives 0.01/0.2/0.033 ≈ 1.5, above 0.25. Yaw uses a
                // coarser threshold than pitch and roll.
                if (hypot(snapshot.centerX - lastMotionX, snapshot.centerY - lastMotionY) / snapshot.size / (dt / 1000f) > 0.25f
                    || abs(snapshot.yaw - lastMotionYaw) > 0.015f || abs(snapshot.pitch - lastMotionPitch) > 0.008f
                    || abs(snapshot.roll - lastMotionRoll) > 0.008f
                ) {
                    // max keeps an earlier, longer hold from being shortened.
                    motionHoldUntil = max(motionHoldUntil, 400L + timestamp)
                }
            } else {
                // A gap of 1 s or more cannot be judged, so it is treated as motion.
                motionHoldUntil = max(motionHoldUntil, 400L + timestamp)
            }
        } else {
            motionHoldUntil = max(motionHoldUntil, 400L + timestamp)
        }
        lastMotionTs = timestamp
        lastMotionX = snapshot.centerX
        lastMotionY = snapshot.centerY
        lastMotionYaw = snapshot.yaw
        lastMotionPitch = snapshot.pitch
        lastMotionRoll = snapshot.roll
    }

    /**
     * Pack exceptions bypass the fallback chain and lastError, and are reported once through
     * onPackMissing.
     */
    fun onStageFailure(stage: PipelineStage, e: Throwable) {
        if (e is EffectsPackException) {
            val message = e.message
            onPackMissing(message ?: "effects pack")
            return
        }
        EffectsRuntime.ensureLoaded()
        // Pick the fallback stage by the failing stage's ordinal.
        val next = when (stage.ordinal) {
            // Ordinal 0 falls back to DIRECT_FULL. Ordinals 1 to 4 have no further stage, and
            // anything higher throws.
            0 -> PipelineStage.DIRECT_FULL
            1 -> PipelineStage.FAILED
            2, 3, 4 -> PipelineStage.FAILED
            else -> throw NoWhenBranchMatchedException()
        }
        // Joins the exception's class name and its message, for example "IllegalStateException:
        // closed". A null message appears as the text null.
        val message = "${e.javaClass.simpleName}: ${e.message}"
        lastError = message
        // The chosen stage's ordinal decides the reaction. 1 switches to the FULL model, 2
        // switches to the TASKS path, and anything else marks the engine failed.
        when (next.ordinal) {
            1 -> model = ModelVariant.FULL
            2 -> path = DetectorPath.TASKS
            else -> failed = true
        }
        // Sink errors are swallowed so reporting cannot interrupt the fallback already applied.
        try {
            statusSink?.invoke("${next.label}: $message")
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Reached from onStageFailure for pack exceptions. It does not change model or failed, so the
     * pipeline label becomes not_installed unless failed is already set.
     */
    fun onPackMissing(detail: String) {
        // Remembers which path failed and grabs the current hook reader.
        failedPath = path
        packReader = EffectsHooks.reader
        packMissing = true
        // Only the first call per engine sends a status message.
        if (!packMissingReported) {
            packMissingReported = true
            // packMissingReported is set before the sink runs, so a sink that throws still counts
            // as reported.
            try {
                statusSink?.invoke("not_installed: E_PACK_NOT_INSTALLED " + detail)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * Counts go into a slot for second % 60. For example, second 125 uses slot 5.
     */
    fun recordFrame(faceFound: Boolean) {
        // The totals are atomics updated outside statsLock. Only the per-second buckets need the
        // lock.
        if (faceFound) {
            perf.faceFrames.incrementAndGet()
            faceCounter.incrementAndGet()
        } else {
            perf.emptyFrames.incrementAndGet()
        }
        frameCounter.incrementAndGet()
        // Whole seconds of elapsed time since boot, taken from elapsedRealtime.
        val second = SystemClock.elapsedRealtime() / 1000
        val slot = (second % 60).toInt()
        synchronized(statsLock) {
            // A slot stamped with an older second (such as 65 for slot 5) is reset before
            // counting. Stale buckets are never carried over.
            if (secondStamps[slot] != second) {
                secondStamps[slot] = second
                framesPerSecond[slot] = 0
                facesPerSecond[slot] = 0
            }
            framesPerSecond[slot]++
            if (faceFound) {
                facesPerSecond[slot]++
            }
        }
    }

    /**
     * Builds the zone mesh in coordinates normalised to the band bounds. It sets zone.ready=false
     * and leaves the buffers alone when overlayMesh.drawCalls is null or the view size is not
     * positive.
     */
    fun buildZone(landmarks: FloatArray, maskRect: FloatArray, zone: BalanceTables) {
        // BAND and BAND_PAIR need at least 11 entries each, and UPPER and LOWER at least 9.
        val band = ZoneIndices.BAND
        if (overlayMesh.drawCalls != null && !(width <= 0f) && !(height <= 0f)) {
            val w = width
            val h = height
            val mirror = mirrored
            val rotation = sensorRotation
            val zoomNow = zoom
            val panNow = pan
            val cropState = crop
            PolygonMath.vertexToCropUv(landmarks, 10, w, h, mirror, rotation, zoomNow, panNow, zone.point, cropState)
            PolygonMath.vertexToCropUv(landmarks, 152, w, h, mirror, rotation, zoomNow, panNow, zone.otherPoint, cropState)
            val axis = zone.axis
            val top = zone.point
            // top and chin are the scratch arrays themselves, so the axis must be taken before the
            // band loop reuses zone.point.
            val chin = zone.otherPoint
            // The axis runs from landmark 152 to landmark 10 in mapped space. It is not
            // normalised, so the extensions below scale with face height.
            axis[0] = top[0] - chin[0]
            axis[1] = top[1] - chin[1]
            var maxY = Float.NEGATIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            var minY = Float.POSITIVE_INFINITY
            var minX = Float.POSITIVE_INFINITY
            for (i in 0 until 11) {
                PolygonMath.vertexToCropUv(landmarks, band[i], w, h, mirror, rotation, zoomNow, panNow, zone.point, cropState)
                for (j in 0 until 2) {
                    // Each band point is pushed 0.5 axis lengths toward 152 and 0.62 toward 10.
                    // The box is then taken over these 22 points.
                    val along = if (j == 0) -0.5f else 0.62f
                    val point = zone.point
                    val x = axis[0] * along + point[0]
                    val y = axis[1] * along + point[1]
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
            // The box is padded 6%. The 0.001 floor keeps the divisions below finite when all
            // points coincide.
            val halfW = max((maxX - minX) * 0.5f * 1.06f, 0.001f)
            val halfH = max(1.06f * ((maxY - minY) * 0.5f), 0.001f)
            val centerX = (minX + maxX) * 0.5f
            val centerY = (minY + maxY) * 0.5f
            val bounds = zone.bounds
            // bounds holds the centre x and y and the half width and half height, in mapped units.
            bounds[0] = centerX
            bounds[1] = centerY
            bounds[2] = halfW
            bounds[3] = halfH
            val transform = zone.maskTransform
            // This re-expresses the mask rect (centre, half size) in this zone's normalised frame.
            transform[0] = maskRect[2] / halfW
            transform[1] = maskRect[3] / halfH
            transform[2] = (maskRect[0] - centerX) / halfW
            transform[3] = (maskRect[1] - centerY) / halfH
            val axisNorm = zone.normalizedAxis
            // The axis is expressed in box units per component. For example, an axis of (0, -0.4)
            // with halfH 0.5 becomes (0, -0.8).
            axisNorm[0] = axis[0] / halfW
            axisNorm[1] = axis[1] / halfH
            // The upper and lower contours are stored as plain mapped x/y pairs and are not
            // normalised to bounds.
            for (i in 0 until 9) {
                PolygonMath.vertexToCropUv(landmarks, ZoneIndices.UPPER[i], w, h, mirror, rotation, zoomNow, panNow, zone.point, cropState)
                val upper = zone.upperPoints
                val xi = i * 2
                val point = zone.point
                upper[xi] = point[0]
                upper[xi + 1] = point[1]
                PolygonMath.vertexToCropUv(landmarks, ZoneIndices.LOWER[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                val lower = zone.lowerPoints
                lower[xi] = point[0]
                lower[xi + 1] = point[1]
            }
            // The cheek points 205 and 425 are likewise kept in mapped space.
            PolygonMath.vertexToCropUv(landmarks, 205, w, h, mirror, rotation, zoomNow, panNow, zone.point, cropState)
            val cheeks = zone.cheeks
            val leftCheek = zone.point
            cheeks[0] = leftCheek[0]
            cheeks[1] = leftCheek[1]
            // leftCheek and rightCheek are the same array. cheeks[0..1] were copied out before
            // landmark 425 overwrites it.
            PolygonMath.vertexToCropUv(landmarks, 425, w, h, mirror, rotation, zoomNow, panNow, leftCheek, cropState)
            val rightCheek = zone.point
            cheeks[2] = rightCheek[0]
            cheeks[3] = rightCheek[1]
            // Second pass over the band: each band point and its BAND_PAIR partner are normalised
            // into the zone box. They serve as the anchors for the vertex table.
            for (i in 0 until 11) {
                PolygonMath.vertexToCropUv(landmarks, band[i], w, h, mirror, rotation, zoomNow, panNow, zone.point, cropState)
                val basePoint = zone.point
                val baseX = (basePoint[0] - centerX) / halfW
                val baseY = (basePoint[1] - centerY) / halfH
                PolygonMath.vertexToCropUv(landmarks, ZoneIndices.BAND_PAIR[i], w, h, mirror, rotation, zoomNow, panNow, zone.otherPoint, cropState)
                val pairPoint = zone.otherPoint
                val pairX = (pairPoint[0] - centerX) / halfW
                val pairY = (pairPoint[1] - centerY) / halfH
                // The inset copy is moved 0.05 of the normalised axis back toward landmark 152.
                val insetX = pairX - axisNorm[0] * 0.05f
                val insetY = pairY - axisNorm[1] * 0.05f
                for (row in 0 until 5) {
                    // Both sides of a row choose from the same three anchors. Which one a vertex
                    // takes depends only on its stored code.
                    for (side in 0 until 2) {
                        // The vertex layout is 5 rows × 11 band points × 2 sides, with 4 floats
                        // each. Only slots 0 and 1 are written, so the anchor code in slot 3 must
                        // already be set.
                        var idx = ((row * 11 + i) * 2 + side) * 4
                        // For example, row 2, band point 3, side 1 gives idx ((2*11+3)*2+1)*4 =
                        // 204.
                        val verts = zone.table
                        // The 4th component of each vertex selects which anchor it follows.
                        val code = verts[idx + 3]
                        val vx = when {
                            // Codes below -2.5 and codes of -0.5 or above both follow the base
                            // point.
                            code < -2.5f -> baseX
                            code < -1.5f -> insetX
                            code < -0.5f -> pairX
                            else -> baseX
                        }
                        verts[idx] = vx
                        idx++
                        val vy = when {
                            code < -2.5f -> baseY
                            code < -1.5f -> insetY
                            code < -0.5f -> pairY
                            else -> baseY
                        }
                        verts[idx] = vy
                    }
                }
            }
            // ready becomes true only after every table, bounds and contour write has finished.
            zone.ready = true
            return
        }
        zone.ready = false
    }

    /**
     * Fills overlay vertices (stride 3, only x and y written) normalised to a box 1.6× the
     * face-oval extent. It writes that box to rectOut and returns null without a size or parts.
     */
    fun buildOverlay(landmarks: FloatArray, rectOut: FloatArray): FloatArray? {
        if (overlayMesh.drawCalls != null) {
            val w = width
            val h = height
            if (!(w <= 0f) && !(h <= 0f)) {
                val mesh = overlayMesh
                val mirror = mirrored
                val rotation = sensorRotation
                val zoomNow = zoom
                val panNow = pan
                val cropState = crop
                // These !! reads rely on vertexWeights and landmarkMap being set whenever
                // drawCalls is.
                val vertices = mesh.vertexWeights!!
                val parts = mesh.drawCalls!!
                val regions = mesh.landmarkMap!!
                val oval = PolygonMath.ovalIndices
                val point = mesh.tmpPoint
                var minY = Float.POSITIVE_INFINITY
                var sumY = 0f
                var sumX = 0f
                var minX = Float.POSITIVE_INFINITY
                var maxY = Float.NEGATIVE_INFINITY
                var maxX = Float.NEGATIVE_INFINITY
                // The oval needs at least 36 entries. Both its box and its mean are taken in
                // mapped space.
                for (i in 0 until 36) {
                    PolygonMath.vertexToCropUv(landmarks, oval[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                    val x = point[0]
                    val y = point[1]
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    sumX += x
                    sumY += y
                }
                val ovalCount = 36f
                val meanX = sumX / ovalCount
                val meanY = sumY / ovalCount
                val centerX = (minX + maxX) * 0.5f
                val centerY = (minY + maxY) * 0.5f
                // With the 1.6 padding the oval spans about ±0.625, which leaves room for the
                // collar pushed outward.
                val halfW = max((maxX - minX) * 0.5f * 1.6f, 0.001f)
                val halfH = max((maxY - minY) * 0.5f * 1.6f, 0.001f)
                rectOut[0] = centerX
                rectOut[1] = centerY
                rectOut[2] = halfW
                rectOut[3] = halfH
                val size = parts.size
                // Each part writes from part.first, counted in stride-3 vertices. The mesh must
                // size each part for what its kind writes here.
                for (index in 0 until size) {
                    val part = parts[index]
                    var offset = part.first
                    val kind = part.name
                    if (kind == "oval") {
                        val base = offset * 3
                        // The fan centre uses the oval mean, while normalisation uses the
                        // bounding-box centre. The two differ when the oval is lopsided.
                        vertices[base] = (meanX - centerX) / halfW
                        vertices[base + 1] = (meanY - centerY) / halfH
                        var vertex = offset + 1
                        // Here 37 ring vertices are written (k=0..36), and the last repeats
                        // oval[0] to close the fan. The part needs 38 vertices from its offset.
                        for (k in 0..36) {
                            PolygonMath.vertexToCropUv(landmarks, oval[k % 36], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val vb = vertex * 3
                            vertices[vb] = (point[0] - centerX) / halfW
                            vertices[vb + 1] = (point[1] - centerY) / halfH
                            vertex++
                        }
                    } else if (kind == "collar") {
                        // Each jaw landmark writes an inner and an outer vertex, so a collar part
                        // spans 2 × jawIndices.size vertices.
                        for (landmark in PolygonMath.jawIndices) {
                            PolygonMath.vertexToCropUv(landmarks, landmark, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val x = point[0]
                            val y = point[1]
                            val inner = offset * 3
                            vertices[inner] = (x - centerX) / halfW
                            vertices[inner + 1] = (y - centerY) / halfH
                            // The outer collar vertex is pushed 35% further from the oval mean
                            // than its landmark.
                            val outX = (x - meanX) * 1.35f + meanX
                            val outY = (y - meanY) * 1.35f + meanY
                            // For example, a jaw point 0.2 right of the oval mean has its outer
                            // vertex 0.27 right of it.
                            val outer = (offset + 1) * 3
                            vertices[outer] = (outX - centerX) / halfW
                            vertices[outer + 1] = (outY - centerY) / halfH
                            offset += 2
                        }
                    } else {
                        // Throws if the part's regionKey has no entry in regions.
                        val region = regions[part.regionKey]!!
                        var regionSumY = 0f
                        var regionSumX = 0f
                        for (landmark in region) {
                            PolygonMath.vertexToCropUv(landmarks, landmark, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            regionSumX += point[0]
                            regionSumY += point[1]
                        }
                        val regionX = regionSumX / region.size
                        val regionY = regionSumY / region.size
                        val base = offset * 3
                        vertices[base] = (regionX - centerX) / halfW
                        vertices[base + 1] = (regionY - centerY) / halfH
                        var vertex = offset + 1
                        val length = region.size
                        // This writes region.size+1 ring vertices after the centroid to close the
                        // fan. An empty region divides by zero above.
                        for (k in 0..length) {
                            PolygonMath.vertexToCropUv(landmarks, region[k % region.size], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val vb = vertex * 3
                            vertices[vb] = (point[0] - centerX) / halfW
                            vertices[vb + 1] = (point[1] - centerY) / halfH
                            vertex++
                        }
                    }
                }
                // The returned array is the mesh's own buffer, rewritten in place on every call.
                return vertices
            }
        }
        return null
    }

    /**
     * Returns keyframe landmarks for a frame timestamp in one of four modes. EXACT copies a
     * keyframe with the same timestamp. INTERPOLATE blends the closest keyframes on either side.
     * CLAMP copies the nearest keyframe within 120 ms. FALLBACK leaves outPx untouched and only
     * sets frameScale to fallbackScale. Callers must lock snapshotLock if keyframes can change
     * meanwhile.
     */
    fun sampleLandmarks(timestamp: Long, outPx: FloatArray): SampleMode {
        var before: TrackingSnapshot? = null
        var after: TrackingSnapshot? = null
        // An exact timestamp match returns at once. Otherwise the loop keeps the newest keyframe
        // before the timestamp and the oldest one after it.
        for (i in 0 until 12) {
            val snap = keyframes[i]
            if (snap.valid) {
                val ts = snap.timestamp
                if (ts == timestamp) {
                    System.arraycopy(snap.landmarks, 0, outPx, 0, outPx.size)
                    frameScale = snap.scale
                    extrapolated = false
                    return SampleMode.EXACT
                }
                if (ts <= timestamp) {
                    if (before == null || ts > before.timestamp) {
                        before = snap
                    }
                } else if (after == null || ts < after.timestamp) {
                    after = snap
                }
            }
        }
        // Blending needs a keyframe on both sides. With only one side, control goes on to the
        // nearest-keyframe copy below.
        if (before != null && after != null) {
            val dYaw = abs(after.yaw - before.yaw)
            val dPitch = abs(after.pitch - before.pitch)
            val dRoll = abs(after.roll - before.roll)
            // A pose jump blocks interpolation only while poseGate is set. Yaw tolerates a larger
            // step (0.015) than pitch and roll (0.004).
            val poseJump = poseGate && (dYaw > 0.015f || dPitch > 0.004f || dRoll > 0.004f)
            // Box overlap (IoU) between the two keyframes.
            val left = max(before.minX, after.minX)
            val top = max(before.minY, after.minY)
            val right = min(before.maxX, after.maxX)
            val bottom = min(before.maxY, after.maxY)
            val overlapW = max(0f, right - left)
            val intersection = max(0f, bottom - top) * overlapW
            val beforeW = max(0f, before.maxX - before.minX)
            val beforeArea = max(0f, before.maxY - before.minY) * beforeW
            val afterW = max(0f, after.maxX - after.minX)
            val union = max(0f, after.maxY - after.minY) * afterW + beforeArea - intersection
            val iou = if (union > 0f) intersection / union else 0f
            hypot(after.centerX - before.centerX, after.centerY - before.centerY)
            // Blending is skipped when the pose jumped or the boxes overlap by less than 0.3 IoU,
            // since they may not show the same face position. For example, two equal boxes offset
            // by half their width give IoU 1/3, which still blends.
            if (!poseJump && !(iou < 0.3f)) {
                val afterTs = after.timestamp
                val beforeTs = before.timestamp
                val span = afterTs - beforeTs
                var t = 1f
                if (span > 0L) {
                    // This is the linear blend weight. For example, before=100, after=140 and
                    // timestamp=110 give t=0.25. A zero span keeps t=1, so the later keyframe
                    // wins.
                    t = ((timestamp - beforeTs).toFloat() / span).coerceIn(0f, 1f)
                }
                val length = outPx.size
                for (i in 0 until length) {
                    val from = before.landmarks[i]
                    // Every float is blended, z included, with the same weight t.
                    outPx[i] = (after.landmarks[i] - from) * t + from
                }
                val fromScale = before.scale
                frameScale = (after.scale - fromScale) * t + fromScale
                extrapolated = false
                return SampleMode.INTERPOLATE
            }
        }
        // Reached when blending was refused or when only one side exists. The single closest
        // keyframe is then copied without blending.
        val nearest: TrackingSnapshot? = if (before != null && after != null) {
            // A tie in distance picks the earlier keyframe.
            if (timestamp - before.timestamp <= after.timestamp - timestamp) before else after
        } else if (before != null) {
            before
        } else if (after == null) {
            var newest: TrackingSnapshot? = null
            for (i in 0 until 12) {
                val snap = keyframes[i]
                if (snap.valid && (newest == null || snap.timestamp > newest.timestamp)) {
                    newest = snap
                }
            }
            newest
        } else {
            after
        }
        // Anything more than 120 ms from every keyframe falls through to FALLBACK.
        if (nearest != null && abs(timestamp - nearest.timestamp) <= 120L) {
            // For example, a nearest keyframe 90 ms away is copied, while one 130 ms away sends
            // the call to FALLBACK.
            System.arraycopy(nearest.landmarks, 0, outPx, 0, outPx.size)
            frameScale = nearest.scale
            extrapolated = false
            // Only the past side is known: extrapolate forward from the two latest keyframes.
            if (mpClampEnabled && after == null && before != null && nearest === before) {
                // Looks for the newest valid keyframe strictly older than before, to measure the
                // last centre step.
                var previous: TrackingSnapshot? = null
                for (i in 0 until 12) {
                    val snap = keyframes[i]
                    if (snap.valid) {
                        val ts = snap.timestamp
                        if (ts < before.timestamp && (previous == null || ts > previous.timestamp)) {
                            previous = snap
                        }
                    }
                }
                if (previous != null) {
                    val span = before.timestamp - previous.timestamp
                    // The velocity is trusted only if the two latest keyframes are at most 200 ms
                    // apart and their boxes overlap by at least 0.3 IoU.
                    if (span > 0L && span <= 200L) {
                        val left = max(before.minX, previous.minX)
                        val top = max(before.minY, previous.minY)
                        val right = min(before.maxX, previous.maxX)
                        val bottom = min(before.maxY, previous.maxY)
                        val overlapW = max(0f, right - left)
                        val intersection = max(0f, bottom - top) * overlapW
                        val beforeW = max(0f, before.maxX - before.minX)
                        val beforeArea = max(0f, before.maxY - before.minY) * beforeW
                        val previousW = max(0f, previous.maxX - previous.minX)
                        val union = max(0f, previous.maxY - previous.minY) * previousW + beforeArea - intersection
                        if (!(union <= 0f) && !(intersection / union < 0.3f)) {
                            // The lead time is capped at 100 ms, and only 80% of the measured
                            // velocity is applied. For example, a 33 ms span and 50 ms ahead give
                            // factor 50*0.8/33 ≈ 1.21 of the last centre step.
                            val ahead = min(timestamp - before.timestamp, 100L).toFloat()
                            if (!(ahead <= 0f)) {
                                val factor = ahead * 0.8f / span
                                val dx = (before.centerX - previous.centerX) * factor
                                val dy = (before.centerY - previous.centerY) * factor
                                // Only x and y of all 478 points are shifted. The z value at base
                                // + 2 keeps the keyframe value.
                                for (i in 0 until 478) {
                                    val base = i * 3
                                    outPx[base] += dx
                                    outPx[base + 1] += dy
                                }
                                // Counts only the shifts actually applied, not every CLAMP return.
                                clampCount += 1L
                            }
                        }
                    }
                }
            }
            // CLAMP is returned whether or not the forward shift was applied.
            return SampleMode.CLAMP
        }
        frameScale = fallbackScale
        extrapolated = false
        return SampleMode.FALLBACK
    }

    /**
     * Fills makeup vertices with stride 6 and returns null without a positive view size. Slot 2
     * holds teeth alpha, 3 the lip seam, 4 the eye glow and 5 the eye weight. Each part type
     * writes only its own slot.
     */
    fun buildMakeup(landmarks: FloatArray, rectOut: FloatArray): FloatArray? {
        if (!(width <= 0f) && !(height <= 0f)) {
            val mesh = makeupMesh
            val w = width
            val h = height
            val mirror = mirrored
            val rotation = sensorRotation
            val zoomNow = zoom
            val panNow = pan
            val cropState = crop
            // second and point are the builder's TMP_MAX and TMP_MIN arrays, used here only as
            // scratch x/y pairs.
            val second = mesh.TMP_MAX
            val point = mesh.TMP_MIN
            // build() runs before vertices and regions are read with !!.
            mesh.build()
            val vertices = mesh.vertices!!
            val oval = PolygonMath.ovalIndices
            var minY = Float.POSITIVE_INFINITY
            var minX = Float.POSITIVE_INFINITY
            var maxY = Float.NEGATIVE_INFINITY
            var maxX = Float.NEGATIVE_INFINITY
            for (i in 0 until 36) {
                PolygonMath.vertexToCropUv(landmarks, oval[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                val x = point[0]
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                val y = point[1]
                if (y < minY) minY = y
                if (y > maxY) maxY = y
            }
            val centerX = (minX + maxX) * 0.5f
            val centerY = (minY + maxY) * 0.5f
            // The box is padded only 5% here, against 60% for the overlay, so makeup coordinates
            // do not share the overlay's scale.
            val halfW = max((maxX - minX) * 0.5f * 1.05f, 0.001f)
            val halfH = max((maxY - minY) * 0.5f * 1.05f, 0.001f)
            rectOut[0] = centerX
            rectOut[1] = centerY
            rectOut[2] = halfW
            rectOut[3] = halfH
            // A new Basis2D is allocated per call and filled from the raw landmarks, not the
            // mapped ones.
            val frame = Basis2D()
            PigeonApi.buildBasis(landmarks, frame)
            // LIP_OUTER is read for 20 entries. Their mapped mean is the lip centre in crop space,
            // and the flat and feather lip parts pull toward it.
            val lipOuter = MakeupIndices.LIP_OUTER
            var lipSumY = 0f
            var lipSumX = 0f
            for (i in 0 until 20) {
                PolygonMath.vertexToCropUv(landmarks, lipOuter[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                lipSumX += point[0]
                lipSumY += point[1]
            }
            val lipCount = 20f
            val lipCenterX = lipSumX / lipCount
            val lipCenterY = lipSumY / lipCount
            var rawSumY = 0f
            var rawSumX = 0f
            // The same 20 lip points averaged in raw landmark space. The feather reach below
            // measures from this centre.
            for (i in 0 until 20) {
                val raw = MakeupIndices.LIP_OUTER[i] * 3
                rawSumX += landmarks[raw]
                rawSumY += landmarks[raw + 1]
            }
            val rawLipX = rawSumX / lipCount
            val rawLipY = rawSumY / lipCount
            val frameSize = frame.scale
            // The shadow offset is 12% of the frame size along the frame's down direction. It is
            // added in raw landmark space before mapping.
            val shadowX = if (frameSize > 0f) frameSize * 0.12f * frame.axisX else 0f
            val shadowY = if (frameSize > 0f) frameSize * 0.12f * frame.axisY else 0f
            // Eye corner spans (landmarks 33-133 and 263-362) weight each eye by how much of it faces the camera.
            val rightEyeWidth = hypot(landmarks[99] - landmarks[399], landmarks[100] - landmarks[400])
            val leftEyeWidth = hypot(landmarks[789] - landmarks[1086], landmarks[790] - landmarks[1087])
            val widest = max(rightEyeWidth, leftEyeWidth)
            // An eye narrower than 58% of the wider eye gets weight 0, and one above 75% gets 1.
            // When both widths are zero, both weights are 1.
            val rightWeight = if (widest > 0f) PigeonApi.smoothstepFloat(0.58f, 0.75f, rightEyeWidth / widest) else 1f
            val leftWeight = if (widest > 0f) PigeonApi.smoothstepFloat(0.58f, 0.75f, leftEyeWidth / widest) else 1f
            val parts = mesh.regions!!
            val size = parts.size
            // Each part writes from part.offset, counted in stride-6 vertices. A kind not listed
            // here writes nothing.
            for (index in 0 until size) {
                val part = parts[index]
                var offset = part.offset
                val kind = part.kind
                when (kind) {
                    "underEyeL", "underEyeR" -> {
                        // Each contour point gives two vertices. The inner one sits on the
                        // landmark, and the outer one sits on the landmark plus the shadow offset.
                        val contour = if (kind == "underEyeR") MakeupIndices.UNDER_EYE_RIGHT else MakeupIndices.UNDER_EYE_LEFT
                        val weight = if (kind == "underEyeR") rightWeight else leftWeight
                        val length = contour.size
                        for (i in 0 until length) {
                            val raw = contour[i] * 3
                            val x = landmarks[raw]
                            val y = landmarks[raw + 1]
                            PolygonMath.toCropUv(x, y, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val inner = offset * 6
                            vertices[inner] = (point[0] - centerX) / halfW
                            vertices[inner + 1] = (point[1] - centerY) / halfH
                            // Only the inner under-eye vertex carries the eye weight. The outer
                            // one keeps whatever slot 5 held.
                            vertices[inner + 5] = weight
                            PolygonMath.toCropUv(x + shadowX, y + shadowY, w, h, mirror, rotation, zoomNow, panNow, second, cropState)
                            val outer = (offset + 1) * 6
                            vertices[outer] = (second[0] - centerX) / halfW
                            vertices[outer + 1] = (second[1] - centerY) / halfH
                            offset += 2
                        }
                    }
                    "teethFlat", "teethFeather" -> {
                        val lipInner = MakeupIndices.LIP_INNER
                        var mouthX = 0f
                        var mouthY = 0f
                        // LIP_INNER is read for 20 entries, and their mapped mean is the mouth
                        // centre.
                        for (i in 0 until 20) {
                            PolygonMath.vertexToCropUv(landmarks, lipInner[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            mouthX += point[0]
                            mouthY += point[1]
                        }
                        mouthX /= lipCount
                        mouthY /= lipCount
                        // This is the raw distance between landmarks 13 and 14, the same pair the
                        // lip seam uses.
                        val mouthGap = hypot(landmarks[39] - landmarks[42], landmarks[40] - landmarks[43])
                        val frameSizeNow = frame.scale
                        // Teeth show only when the gap exceeds 6% of the frame size and are fully
                        // opaque from 8% up. With no frame size they stay at 0.
                        val teethAlpha = PigeonApi.smoothstepFloat(0.06f, 0.08f, if (frameSizeNow > 0f) mouthGap / frameSizeNow else 0f)
                        // The flat part is a fan: the mouth centre is vertex 0, followed by 21
                        // ring vertices that close on LIP_INNER[0].
                        if (kind == "teethFlat") {
                            val base = offset * 6
                            vertices[base] = (mouthX - centerX) / halfW
                            vertices[base + 1] = (mouthY - centerY) / halfH
                            vertices[base + 2] = teethAlpha
                            var vertex = offset + 1
                            for (k in 0..20) {
                                PolygonMath.vertexToCropUv(landmarks, MakeupIndices.LIP_INNER[k % 20], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                                // The teeth ring sits halfway between the inner-lip points and the
                                // mouth centre.
                                second[0] = (point[0] - mouthX) * 0.5f + mouthX
                                second[1] = (point[1] - mouthY) * 0.5f + mouthY
                                val vb = vertex * 6
                                vertices[vb] = (second[0] - centerX) / halfW
                                vertices[vb + 1] = (second[1] - centerY) / halfH
                                vertices[vb + 2] = teethAlpha
                                vertex++
                            }
                        } else {
                            // The feather part is 21 pairs, 42 vertices in all. Only the inner
                            // vertex of each pair, on the halved ring, gets teethAlpha. The outer
                            // one sits on the inner-lip landmark itself.
                            for (k in 0..20) {
                                val landmark = MakeupIndices.LIP_INNER[k % 20]
                                PolygonMath.vertexToCropUv(landmarks, landmark, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                                second[0] = (point[0] - mouthX) * 0.5f + mouthX
                                second[1] = (point[1] - mouthY) * 0.5f + mouthY
                                val inner = offset * 6
                                vertices[inner] = (second[0] - centerX) / halfW
                                vertices[inner + 1] = (second[1] - centerY) / halfH
                                vertices[inner + 2] = teethAlpha
                                PolygonMath.vertexToCropUv(landmarks, landmark, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                                val outer = (offset + 1) * 6
                                vertices[outer] = (point[0] - centerX) / halfW
                                vertices[outer + 1] = (point[1] - centerY) / halfH
                                offset += 2
                            }
                        }
                    }
                    "eyeBrightL", "eyeBrightR" -> {
                        val contour = if (kind == "eyeBrightR") MakeupIndices.EYE_RIGHT else MakeupIndices.EYE_LEFT
                        val length = contour.size
                        var sumY = 0f
                        var sumX = 0f
                        for (i in 0 until contour.size) {
                            PolygonMath.vertexToCropUv(landmarks, contour[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            sumX += point[0]
                            sumY += point[1]
                        }
                        val count = length.toFloat()
                        val eyeCenterX = sumX / count
                        val eyeCenterY = sumY / count
                        // The extremes stay infinite when frame.scale is 0. The glow then uses 0
                        // instead of their difference.
                        var lowest = Float.POSITIVE_INFINITY
                        var highest = Float.NEGATIVE_INFINITY
                        if (frame.scale > 0f) {
                            for (i in 0 until contour.size) {
                                val raw = contour[i] * 3
                                val distance = PigeonApi.toLocal(frame, landmarks[raw], landmarks[raw + 1])
                                if (distance < lowest) lowest = distance
                                if (distance > highest) highest = distance
                            }
                        }
                        // The glow needs the eye's spread along the frame axis to exceed 0.048 and
                        // is full from 0.058. It is then scaled by that eye's facing weight.
                        val glow = PigeonApi.smoothstepFloat(0.048f, 0.058f, if (frame.scale > 0f) highest - lowest else 0f) *
                            (if (kind == "eyeBrightR") rightWeight else leftWeight)
                        // k runs up to length inclusive, and k % length closes the strip on the
                        // first contour point, giving 2 × (length + 1) vertices.
                        for (k in 0..length) {
                            PolygonMath.vertexToCropUv(landmarks, contour[k % length], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val x = point[0]
                            val y = point[1]
                            // The inner ring is pulled 55% toward the eye centre and carries the
                            // glow. The outer ring on the contour gets 0, so the glow fades
                            // outward.
                            val innerX = (x - eyeCenterX) * 0.45f + eyeCenterX
                            val innerY = (y - eyeCenterY) * 0.45f + eyeCenterY
                            val inner = offset * 6
                            vertices[inner] = (innerX - centerX) / halfW
                            vertices[inner + 1] = (innerY - centerY) / halfH
                            vertices[inner + 4] = glow
                            val outer = (offset + 1) * 6
                            vertices[outer] = (x - centerX) / halfW
                            vertices[outer + 1] = (y - centerY) / halfH
                            vertices[outer + 4] = 0f
                            offset += 2
                        }
                    }
                    "lipTintFlat" -> {
                        // 21 inner/outer pairs: the inner vertex is on LIP_INNER, the outer on
                        // LIP_OUTER. Only x and y are written.
                        for (k in 0..20) {
                            val ring = k % 20
                            PolygonMath.vertexToCropUv(landmarks, MakeupIndices.LIP_INNER[ring], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val inner = offset * 6
                            vertices[inner] = (point[0] - centerX) / halfW
                            vertices[inner + 1] = (point[1] - centerY) / halfH
                            PolygonMath.vertexToCropUv(landmarks, MakeupIndices.LIP_OUTER[ring], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val x = point[0]
                            val y = point[1]
                            val outer = (offset + 1) * 6
                            // The outer edge is pulled 14% toward the lip centre. The feather part
                            // uses the same pull for its inner edge, so the two strips meet.
                            vertices[outer] = (x - (x - lipCenterX) * 0.14f - centerX) / halfW
                            vertices[outer + 1] = (y - (y - lipCenterY) * 0.14f - centerY) / halfH
                            offset += 2
                        }
                    }
                    "lipTintSeam" -> {
                        val lipInner = MakeupIndices.LIP_INNER
                        // point and second receive landmarks 13 and 14. Their gap in box units,
                        // times 128, is smoothstepped between 3 and 4. For example, a gap of 0.02
                        // gives 2.56, which leaves the seam fully on.
                        PolygonMath.vertexToCropUv(landmarks, 13, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                        PolygonMath.vertexToCropUv(landmarks, 14, w, h, mirror, rotation, zoomNow, panNow, second, cropState)
                        // Fades out as the lips part.
                        val seam = 1f - PigeonApi.smoothstepFloat(
                            3f, 4f,
                            hypot((point[0] - second[0]) / halfW, (point[1] - second[1]) / halfH) * 128f
                        )
                        var sumY = 0f
                        var sumX = 0f
                        for (i in 0 until 20) {
                            PolygonMath.vertexToCropUv(landmarks, lipInner[i], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            sumX += point[0]
                            sumY += point[1]
                        }
                        val base = offset * 6
                        vertices[base] = (sumX / lipCount - centerX) / halfW
                        vertices[base + 1] = (sumY / lipCount - centerY) / halfH
                        vertices[base + 3] = seam
                        var vertex = offset + 1
                        for (k in 0..20) {
                            PolygonMath.vertexToCropUv(landmarks, MakeupIndices.LIP_INNER[k % 20], w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val vb = vertex * 6
                            vertices[vb] = (point[0] - centerX) / halfW
                            vertices[vb + 1] = (point[1] - centerY) / halfH
                            vertices[vb + 3] = seam
                            vertex++
                        }
                    }
                    "lipTintFeather" -> {
                        for (k in 0..20) {
                            val ring = k % 20
                            val landmark = MakeupIndices.LIP_OUTER[ring]
                            PolygonMath.vertexToCropUv(landmarks, landmark, w, h, mirror, rotation, zoomNow, panNow, point, cropState)
                            val x = point[0]
                            val y = point[1]
                            // dx and dy point from the mapped lip centre out to this landmark.
                            val dx = x - lipCenterX
                            val dy = y - lipCenterY
                            val inner = offset * 6
                            vertices[inner] = (x - dx * 0.14f - centerX) / halfW
                            vertices[inner + 1] = (y - dy * 0.14f - centerY) / halfH
                            val outerVertex = offset + 1
                            val boost: Float
                            // Only ring positions 1..9 get the minimum-reach boost. For example, a
                            // reach of 0.001 with minReach 0.004 gives boost 4.
                            if (1 <= ring && ring < 10 && frame.scale > 0f) {
                                val raw = landmark * 3
                                // reach is 4% of the raw distance from the raw lip centre,
                                // matching the 0.04 scale of the feather offset.
                                val reach = hypot(landmarks[raw] - rawLipX, landmarks[raw + 1] - rawLipY) * 0.04f
                                val minReach = frame.scale * 0.02f
                                // The 1e-6 floor keeps a near-zero reach from producing a huge
                                // boost.
                                boost = if (reach > 1e-6f && reach < minReach) minReach / reach else 1f
                            } else {
                                boost = 1f
                            }
                            val featherX = dx * 0.04f * boost
                            val featherY = dy * 0.04f * boost
                            val featherLength = sqrt(featherY * featherY + featherX * featherX)
                            // The feather offset is capped at length 0.05 in mapped units,
                            // whatever the boost.
                            val limit = if (featherLength > 0.05f) 0.05f / featherLength else 1f
                            // For example, a feather offset of (0.04, 0.03) has length 0.05 and is
                            // kept, while (0.08, 0.06) is halved.
                            val outY = featherY * limit + y
                            val outer = outerVertex * 6
                            vertices[outer] = (featherX * limit + x - centerX) / halfW
                            vertices[outer + 1] = (outY - centerY) / halfH
                            offset += 2
                        }
                    }
                }
            }
            // This is the same buffer as makeupMesh.vertices, rewritten on each call.
            return vertices
        }
        return null
    }

    fun horizontalScale(): Float {
        // Raw-to-display ratio, or 1 while either size is unset. For example, raw 1280 over 640
        // gives 2.
        if (width > 0f && rawWidth > 0) {
            return rawWidth / width
        }
        return 1f
    }

    /**
     * Clears the matching slot, so each timestamp yields a latency only once. Returns -1 for
     * unknown or overwritten timestamps.
     */
    fun takeLatencyNs(timestamp: Long): Long {
        // Scans all 16 slots. For example, a frame submitted at 1,000,000 ns and taken at
        // 34,000,000 ns returns 33,000,000 ns.
        synchronized(lockRing) {
            for (i in 0 until 16) {
                if (ringTimestamps[i] == timestamp) {
                    ringTimestamps[i] = -1L
                    return SystemClock.elapsedRealtimeNanos() - ringTimeNs[i]
                }
            }
            return -1L
        }
    }

    /**
     * Keyframes are dropped on every state change, so sampling never mixes snapshots from before
     * the switch. The equality check runs outside snapshotLock.
     */
    fun setActive(flag: Boolean) {
        if (active == flag) return
        synchronized(snapshotLock) {
            // With no slot valid, sampleLandmarks returns FALLBACK until new keyframes are stored.
            for (k in keyframes) k.valid = false
            lastKeyframeTs = -1L
            kfCursor = 0
            // active changes last, inside the lock, after the slots and cursor are reset.
            active = flag
        }
    }

    /**
     * Maps landmarks 4, 152, 473 and 468 (x/y at index*3) into out as four x/y pairs.
     */
    fun mapCorners(landmarks: FloatArray, out: FloatArray) {
        // Index 12 is landmark 4 × 3, and likewise 456 = 152 × 3, 1419 = 473 × 3 and 1404 = 468 ×
        // 3.
        val x = landmarks[12]
        val y = landmarks[13]
        val point = pointScratch
        mapPoint(x, y, point)
        out[0] = point[0]
        out[1] = point[1]
        mapPoint(landmarks[456], landmarks[457], point)
        out[2] = point[0]
        out[3] = point[1]
        mapPoint(landmarks[1419], landmarks[1420], point)
        out[4] = point[0]
        out[5] = point[1]
        mapPoint(landmarks[1404], landmarks[1405], point)
        out[6] = point[0]
        out[7] = point[1]
    }

    /**
     * Same rule as horizontalScale, applied to height: rawHeight / height, or 1 while either size
     * is unset.
     */
    fun verticalScale(): Float {
        if (height > 0f && rawHeight > 0) {
            return rawHeight / height
        }
        return 1f
    }

    fun getFrameCount(): Long {
        return frameCounter.get()
    }

    fun getFaceFrameCount(): Long {
        return faceCounter.get()
    }

    fun getPipelineLabel(): String {
        // failed takes priority over not_installed.
        if (failed) {
            return "failed"
        }
        if (packMissing) {
            return "not_installed"
        }
        // DIRECT also reports its model variant. TASKS and VIDEO each have a fixed label.
        return when (path) {
            DetectorPath.TASKS -> "tasks"
            DetectorPath.VIDEO -> "video"
            DetectorPath.DIRECT -> {
                if (model == ModelVariant.LIGHT) {
                    "direct-light"
                } else {
                    "direct-full"
                }
            }
        }
    }
}
