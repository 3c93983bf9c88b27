/*
 * Tests FaceTrackerEngine directly, with no render thread. Each frame is marked submitted and then
 * run through FrameTrackingTask against a scripted or throwing backend, while Robolectric's shadow
 * clock moves only by explicit advance calls. The engine is set up as a 720 × 720 tracker fed a
 * 256 × 256 buffer, unrotated and unmirrored. Landmark pixels therefore scale by 720 / 256, and
 * mapped points follow (x / w, 1 − y / h). The tests trace these values through retargeting, the
 * face box, presence alphas, keyframe sampling modes, overlay, makeup and zone meshes, pipeline
 * fallback reporting, and per-second statistics.
 */
package app.effects

import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import app.capture.CaptureController
import com.gravix.effects.EffectsPackException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaceTrackerEngineTest {
    // Render threads left running by other tests would push the shared clock on at each vsync.
    @Before
    fun clockMovesOnlyWhenTold() = ShadowChoreographer.setFrameDelay(Duration.ZERO)

    /**
     * The shared buffer handed to every FrameTrackingTask. The pending-frame test checks that a
     * pending frame's pixels are copied into it.
     */
    private val pixels = IntArray(256 * 256)

    /**
     * A raw width equal to the tracker width makes horizontalScale 1 until a test changes
     * rawWidth.
     */
    private fun engine(): FaceTrackerEngine {
        val e = FaceTrackerEngine(RuntimeEnvironment.getApplication(), PerfStats(), CaptureController())
        e.width = 720f
        e.height = 720f
        e.rawWidth = 720
        e.pan = 720f
        e.zoom = 0f
        e.sensorRotation = 0
        e.mirrored = false
        return e
    }

    private fun track(e: FaceTrackerEngine, backend: InferenceBackend, ts: Long) {
        // Marking before tracking lets the task take exactly one latency sample, so sampleCount is
        // 1 after the first frame.
        e.markSubmitted(ts)
        FrameTrackingTask(ts, e, pixels, 256, 256).invoke(backend)
    }

    /**
     * Moves SystemClock.elapsedRealtime. Presence and motion timing read this clock, so real time
     * never affects the results.
     */
    private fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    @Test
    fun tracksAFaceThatMovesThenLeaves() {
        val e = engine()
        val face = TestFace.landmarks()
        val backend = ScriptedBackend(face)
        val t0 = SystemClock.elapsedRealtime()
        track(e, backend, t0)

        // Landmarks rescaled from the 256 buffer to the 720 tracker size; B is A's copy.
        assertEquals(face[3 * 152 + 1] * 720f / 256f, e.retargetA[3 * 152 + 1], 1e-3f)
        assertArrayEquals(e.retargetA, e.retargetB, 0f)
        // Face box in normalised coordinates, stamped.
        val xs = (0 until 478).map { face[it * 3] / 256f }
        assertEquals(xs.min(), e.cropRect[0], 1e-4f)
        assertEquals(xs.max(), e.cropRect[2], 1e-4f)
        // The stamp comes from the clock, which has not moved, so it is at least t0.
        assertTrue(e.cropStamp >= t0)
        // First sighting: face alpha at once, effect ramps from 0.
        assertEquals(1f, e.faceAlpha, 0f)
        assertEquals(0f, e.effectAlpha, 0f)
        // Overlay topology: oval fan 38, collar 42, five hole fans (hull + 2).
        val parts = e.getOverlayParts()!!
        assertEquals(listOf("oval", "collar", "hole", "hole", "hole", "hole", "hole"), parts.map { it.name })
        assertEquals(38, parts[0].count)
        assertEquals(42, parts[1].count)
        assertEquals(setOf("leftEye", "rightEye", "leftEyebrow", "rightEyebrow", "lips"), e.overlayMesh.landmarkMap!!.keys)
        // The third weight of the collar's second vertex is 0.35.
        assertEquals(0.35f, e.overlayMesh.vertexWeights!![(parts[1].first + 1) * 3 + 2], 0f)
        // A keyframe at the frame time with the face box of the oval and a finite scale.
        val kf = e.keyframes[0]
        assertTrue(kf.valid)
        assertEquals(t0, kf.timestamp)
        assertTrue(kf.scale > 0f)
        // The keyframe's maxY equals the retargeted y of landmark 152.
        assertEquals(e.retargetB[3 * 152 + 1], kf.maxY, 1e-3f)
        // Corner UVs: nose tip 4 with rotation 0, unmirrored: (x/w, 1 - y/h).
        assertEquals(e.retargetB[12] / 720f, e.cornerCache[0], 1e-5f)
        assertEquals(1f - e.retargetB[13] / 720f, e.cornerCache[1], 1e-5f)
        assertEquals(1L, e.getFaceFrameCount())
        // Tracking one marked frame records exactly one latency sample.
        assertTrue(e.perf.latencySum.get() >= 0 && e.perf.sampleCount.get() == 1)

        // The face moves 9 buffer px right in 40 ms: velocity in tracker px per ms.
        advance(40)
        // The face centre moves 9 buffer px right in 40 ms.
        backend.next = TestFace.landmarks(cx = 137f)
        track(e, backend, t0 + 40)
        // The expected value is 9 × 720 / 256 / 40 ≈ 0.633 tracker px per ms.
        assertEquals(9f * 720f / 256f / 40f, e.smoothedLandmarks[3 * 4], 1e-3f)
        // 40 ms of a 200 ms ramp: 40 / 200 = 0.2.
        assertEquals(0.2f, e.effectAlpha, 1e-6f)
        // Two frames have been stored, so the cursor is at 2.
        assertEquals(2, e.kfCursor)
        // The motion hold runs at least 400 ms past the first frame, as in presenceAndMotionRules.
        assertTrue(e.motionHoldUntil >= t0 + 440)
        // Filtered landmarks lag behind the move.
        val moved = e.retargetA[3 * 4]
        // The filtered position moves toward the new one but stays inside the 9 × 720 / 256 px
        // step.
        assertTrue(e.retargetC[3 * 4] < moved && e.retargetC[3 * 4] > moved - 9f * 720f / 256f)

        // The face leaves: a miss fades both alphas over 200 ms, then the streak ends.
        advance(50)
        backend.next = null
        // A miss 50 ms after the last sighting: 1 − 50 / 200 = 0.75.
        track(e, backend, t0 + 90)
        assertEquals(0.75f, e.faceAlpha, 1e-6f)
        // The frame count includes misses, but the face-frame count stays at the two sightings.
        assertEquals(3L, e.getFrameCount())
        assertEquals(2L, e.getFaceFrameCount())
        advance(200)
        track(e, backend, t0 + 290)
        // 250 ms without a face exceeds the 200 ms fade, so the alpha is 0 and the streak ends.
        assertEquals(0f, e.faceAlpha, 0f)
        assertFalse(e.streakActive)
    }

    @Test
    fun takesOverAPendingFrameAndCountsAThrowingBackendAsAMiss() {
        val e = engine()
        val backend = ScriptedBackend(TestFace.landmarks())
        val t0 = SystemClock.elapsedRealtime()
        // The pending frame is filled under lockRing, 33 ms after t0, with every pixel set to 7.
        synchronized(e.lockRing) {
            e.pendingTimestamp = t0 + 33
            e.pendingPixels = IntArray(256 * 256) { 7 }
            e.pendingWidth = 256
            e.pendingHeight = 256
        }
        track(e, backend, t0)
        // One track call runs the backend twice: once for its own frame and once for the pending
        // frame it takes over.
        assertEquals(2, backend.calls)
        assertEquals(7, pixels[100])
        // The pending pixels were copied into the task buffer, pendingTimestamp is reset to -1,
        // and a keyframe was stored for t0 + 33.
        assertEquals(-1L, e.pendingTimestamp)
        assertTrue(e.keyframes.any { it.valid && it.timestamp == t0 + 33 })

        val throwing = object : InferenceBackend {
            override fun h(pixels: IntArray, out: LandmarkFlags, pendingCount: Int) = throw IllegalStateException("model")
        }
        track(e, throwing, t0 + 66)
        // The throwing backend's frame still counts as a frame (3 in all) but not as a face frame,
        // so it is handled like a miss.
        assertEquals(1, e.lastFrameIndex)
        assertEquals(3L, e.getFrameCount())
        assertEquals(2L, e.getFaceFrameCount())
    }

    @Test
    fun samplesKeyframesAtARenderTime() {
        val e = engine()
        val backend = ScriptedBackend(TestFace.landmarks())
        val t0 = SystemClock.elapsedRealtime()
        track(e, backend, t0)
        advance(40)
        backend.next = TestFace.landmarks(cx = 132f)
        track(e, backend, t0 + 40)
        // Sized for 478 landmarks × 3 coordinates.
        val out = FloatArray(1434)

        // At a keyframe's exact time, that keyframe's landmarks are copied as they are.
        assertEquals(SampleMode.EXACT, e.sampleLandmarks(t0 + 40, out))
        assertEquals(e.keyframes[1].landmarks[12], out[12], 0f)
        assertTrue(e.frameScale > 0f)
        // Halfway: x of the nose tip halfway between the two keyframes.
        assertEquals(SampleMode.INTERPOLATE, e.sampleLandmarks(t0 + 20, out))
        assertEquals((e.keyframes[0].landmarks[12] + e.keyframes[1].landmarks[12]) / 2, out[12], 1e-3f)
        // 50 ms past the last keyframe: extrapolated 50 × 0.8 / 40 of the last centre step.
        assertEquals(SampleMode.CLAMP, e.sampleLandmarks(t0 + 90, out))
        val step = e.keyframes[1].centerX - e.keyframes[0].centerX
        // 50 × 0.8 / 40 = 1.0, so the result is the last keyframe plus one whole centre step. That
        // clamped sample adds one to clampCount.
        assertEquals(e.keyframes[1].landmarks[12] + step, out[12], 1e-3f)
        assertEquals(1L, e.clampCount)
        // 160 ms past the last keyframe, the sampler falls back instead of extrapolating.
        assertEquals(SampleMode.FALLBACK, e.sampleLandmarks(t0 + 200, out))

        // Switching to active drops the ring; an active tracker stores no keyframes.
        e.setActive(true)
        // After setActive(true), even a time that matched a keyframe exactly gives FALLBACK.
        assertEquals(SampleMode.FALLBACK, e.sampleLandmarks(t0 + 40, out))
        advance(40)
        track(e, backend, t0 + 80)
        assertFalse(e.keyframes.any { it.valid })
    }

    @Test
    fun buildsOverlayMakeupAndZoneMeshes() {
        val e = engine()
        val rect = FloatArray(4)
        // Nothing to build before the first tracked frame.
        assertNull(e.buildOverlay(FloatArray(1434), rect))
        val zone = BalanceTables()
        e.buildZone(FloatArray(1434), rect, zone)
        assertFalse(zone.ready)

        val face = TestFace.landmarks()
        track(e, ScriptedBackend(face), SystemClock.elapsedRealtime())
        val lm = e.retargetB
        val v = e.buildOverlay(lm, rect)!!
        // The oval spans ±1/1.6 of the box; the fan's last vertex closes on the first ring vertex.
        val oval = e.getOverlayParts()!![0]
        val ring = (1..37).map { v[(oval.first + it) * 3] }
        // 0.625 = 1 / 1.6, the ring's extreme x on each side.
        assertEquals(0.625f, ring.max(), 1e-4f)
        assertEquals(-0.625f, ring.min(), 1e-4f)
        assertEquals(v[(oval.first + 1) * 3], v[(oval.first + 37) * 3], 0f)

        // Lips closed: inner lip 14 on 13.
        val closed = lm.copyOf()
        // Indices 42 and 43 are x and y of landmark 14; indices 39 and 40 are those of landmark
        // 13.
        closed[42] = closed[39]; closed[43] = closed[40]
        val makeup = e.buildMakeup(closed, rect)!!
        val parts = e.getMakeupParts().associateBy { it.kind }
        // The makeup mesh holds 278 entries in total.
        assertEquals(278, EntryTotalSupplier.invoke())
        // Closed mouth: no teeth; eyes facing the camera: full under-eye weight.
        assertEquals(0f, makeup[parts.getValue("teethFlat").offset * 6 + 2], 0f)
        assertEquals(1f, makeup[parts.getValue("underEyeR").offset * 6 + 5], 0f)
        // Open the mouth (lower inner lip 14 down 10 px): teeth show fully.
        val open = closed.copyOf()
        // 10 buffer px in tracker units: 10 × 720 / 256 ≈ 28.1.
        open[3 * 14 + 1] += 10f * 720f / 256f
        val opened = e.buildMakeup(open, rect)!!
        assertEquals(1f, opened[parts.getValue("teethFlat").offset * 6 + 2], 0f)

        e.buildZone(lm, rect, zone)
        assertTrue(zone.ready)
        // Slot 3 code -1 follows the pair point (row 0, side 1 of band point 0 = landmark 46).
        val x46 = lm[46 * 3] / 720f
        // bounds[0] is the zone's left edge and bounds[2] its width. The table has four floats per
        // entry and two sides per row.
        assertEquals((x46 - zone.bounds[0]) / zone.bounds[2], zone.table[(0 * 2 + 1) * 4], 1e-4f)
        assertEquals(-1f, zone.table[(0 * 2 + 1) * 4 + 3], 0f)
    }

    @Test
    fun presenceAndMotionRules() {
        val e = engine()
        // The first sighting sets the face alpha to 1 at once.
        e.updatePresence(1000, true)
        assertEquals(1f, e.faceAlpha, 0f)
        e.updatePresence(1050, true)
        // 50 ms into the 200 ms ramp: 50 / 200 = 0.25.
        assertEquals(0.25f, e.effectAlpha, 0f)
        // A gap under 200 ms keeps the streak: the face reappears at its level.
        e.updatePresence(1100, false)
        // A miss 50 ms later fades the face to 0.75. The effect becomes 0.25 × 0.75 = 0.1875.
        assertEquals(0.75f, e.faceAlpha, 1e-6f)
        assertEquals(0.1875f, e.effectAlpha, 1e-6f)
        e.updatePresence(1150, true)
        assertEquals(1f, e.faceAlpha, 0f)
        // 0.75 equals 150 / 200, the time since the first sighting at 1000.
        assertEquals(0.75f, e.effectAlpha, 1e-6f)

        val s = TrackingSnapshot()
        s.size = 0.2f
        e.trackMotion(s, 1000)
        // The first sample sets the hold 400 ms ahead: 1000 + 400.
        assertEquals(1400L, e.motionHoldUntil)
        // Still: no extension. Moving 0.01 in 33 ms at size 0.2: extended.
        e.trackMotion(s, 1033)
        assertEquals(1400L, e.motionHoldUntil)
        s.centerX = 0.01f
        e.trackMotion(s, 1066)
        // Moving 0.01 at size 0.2 in 33 ms extends the hold to 1066 + 400.
        assertEquals(1466L, e.motionHoldUntil)
    }

    @Test
    fun reportsPipelineStatusFallbackAndPackMissing() {
        val e = engine()
        val sent = ArrayList<Any?>()
        e.statusSink = { sent.add(it) }
        // The engine starts on the direct-light pipeline.
        assertEquals("direct-light", e.getPipelineLabel())
        try {
            // startTasks is expected to throw EffectsPackException, so fail() is reached only if
            // it returns.
            e.startTasks()
            fail()
        } catch (x: EffectsPackException) {
            e.onStageFailure(PipelineStage.TASKS, x)
            // The same failure is reported twice, yet the sink receives one message.
            e.onStageFailure(PipelineStage.TASKS, x)
        }
        assertEquals("not_installed", e.getPipelineLabel())
        assertEquals(listOf("not_installed: E_PACK_NOT_INSTALLED MediaPipe Tasks (sdk-android-pack)"), sent)

        val f = engine()
        f.statusSink = { sent.add(it) }
        // A direct-light failure falls back to direct-full. lastError is the exception's simple
        // class name, a colon, then its message.
        f.onStageFailure(PipelineStage.DIRECT_LIGHT, RuntimeException("oom"))
        assertEquals("direct-full", f.getPipelineLabel())
        assertEquals("RuntimeException: oom", f.lastError)
        // A second failure, on direct-full, ends in "failed", and the sink message is that label
        // followed by lastError.
        f.onStageFailure(PipelineStage.DIRECT_FULL, RuntimeException("again"))
        assertEquals("failed", f.getPipelineLabel())
        assertEquals("failed: RuntimeException: again", sent.last())
    }

    @Test
    fun statsLatencyAndGeometry() {
        val e = engine()
        e.markSubmitted(5)
        // A submitted timestamp yields its latency once. Taking it again returns -1.
        assertTrue(e.takeLatencyNs(5) >= 0)
        assertEquals(-1L, e.takeLatencyNs(5))
        e.recordFrame(true)
        e.recordFrame(false)
        assertEquals(2L, e.getFrameCount())
        assertEquals(1, e.perf.faceFrames.get())
        // The per-second counters form a ring of 60 slots indexed by whole seconds modulo 60.
        val slot = ((SystemClock.elapsedRealtime() / 1000) % 60).toInt()
        assertEquals(2, e.framesPerSecond[slot])
        assertEquals(1, e.facesPerSecond[slot])

        val b = TransformBuilder()
        e.applyTo(b)
        // The first applyTo marks the builder stale. A repeat with unchanged settings leaves it up
        // to date, and a rotation change marks it stale again.
        assertFalse(b.upToDate)
        b.upToDate = true
        e.applyTo(b)
        assertTrue(b.upToDate)
        e.sensorRotation = 90
        e.applyTo(b)
        assertFalse(b.upToDate)

        e.sensorRotation = 0
        val p = FloatArray(2)
        e.mapPoint(180f, 540f, p)
        // x: 180 / 720 = 0.25. y: 1 − 540 / 720 = 0.25.
        assertArrayEquals(floatArrayOf(0.25f, 0.25f), p, 1e-6f)
        e.mirrored = true
        e.mapPoint(180f, 540f, p)
        // Mirroring flips x: 1 − 0.25 = 0.75.
        assertEquals(0.75f, p[0], 1e-6f)
        // 1440 raw px over a 720 tracker width gives 2.
        assertEquals(2f, e.apply { rawWidth = 1440 }.horizontalScale(), 0f)
        assertEquals(1f, e.verticalScale(), 0f)
        assertNotNull(e.getMakeupParts())
    }
}
