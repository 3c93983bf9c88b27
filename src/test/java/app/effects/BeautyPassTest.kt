/*
 * Runs the whole app host, drives effects through channel calls and checks the values the beauty
 * pass receives. It applies a built-in look plus user adjustments, then waits for the tone array,
 * LUT and makeup data to reach the pass. It then compares the drawn makeup mesh with the tracked
 * landmarks read on the render thread. A bare look then has to leave every value neutral. Finally,
 * the two applied presets are replayed on a standalone BeautyRenderer whose face tracking runs
 * synchronously for each frame. That replay checks the makeup colours and the eye warp.
 */
package app.effects

import android.Manifest
import android.graphics.BitmapFactory
import android.os.SystemClock
import app.camera2.CameraFlutterPlugin
import com.gcparty.app.AppHost
import com.gcparty.app.AppHost.Reply
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// GL calls are no-ops here: the pass is checked through the values it hands its programs.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BeautyPassTest {
    @Test
    fun theAppliedLooksValuesReachTheBeautyPassAndAClearedLookHandsNeutralOnes() {
        val host = AppHost.start()
        // Every call is expected to succeed, because an error reply fails the cast to
        // Reply.Success.
        fun value(method: String, args: Any? = null) = (host.call("gravix_effects", method, args) as Reply.Success).value
        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA)
        value("start", emptyMap<String, Any>())
        // The running session is taken from the camera plugin registered on the activity's engine,
        // which gives direct access to its renderer.
        val session = (host.activity.flutterEngine.plugins.get(CameraFlutterPlugin::class.java) as CameraFlutterPlugin).plugin!!.session!!
        val r = session.renderer
        // From here on, tracking returns the fixed landmarks from TestFace.
        r.backend = ScriptedBackend(TestFace.landmarks())
        val pass = r.beauty
        // The built-in warm look (smoothness 0.3, temp 0.35, blush 0.3, the warm LUT) with the user's adjustments.
        value("setBuiltinLook", mapOf("name" to "warm"))
        value("setAdjustments", mapOf("tone" to mapOf("brightness" to 0.4, "temporal" to 0.5, "eyeColor" to 0.5),
            "region" to mapOf("lipTint" to 0.6), "reshape" to mapOf("bigEyes" to 0.5), "lipTintColor" to listOf(0.9, 0.1, 0.2)))
        // Settings reach the pass asynchronously, so the test idles until brightness and the
        // temporal value appear in the tone array.
        host.idleUntil(20_000) { pass.tone[0] == 0.4f && pass.tone[11] > 0f }
        val asset = host.activity.assets.open("luts/warm.png").use { BitmapFactory.decodeStream(it) }
        val lut = pass.lut!!
        assertEquals(512, lut.width)
        // The LUT has the same width as the asset and a sampled pixel that matches it, so it is
        // used as decoded.
        assertEquals(asset.getPixel(100, 300), lut.getPixel(100, 300))
        assertTrue(pass.lutTexture != 0)
        // brightness, temp; skin smoothing, temporal; lutIntensity; blush colour.
        assertArrayEquals(floatArrayOf(0.4f, 0.35f, 0.3f, 0.5f, 1f, 0.95f, 0.45f, 0.45f),
            floatArrayOf(pass.tone[0], pass.tone[1], pass.tone[9], pass.tone[11], pass.tone[12], pass.tone[16], pass.tone[17], pass.tone[18]), 1e-6f)

        // The makeup parts over the tracked face lie over their landmarks in the frame (uv, y up).
        host.idleUntil(20_000) { pass.makeupRect[2] > 0f }
        // e is the tracker whose mesh and keyframes are compared below.
        val e = r.faceTracker
        // These are read on the render thread and copied, so the parts, vertices and landmarks
        // come from one moment and later frames cannot change them.
        val (parts, at, marks) = session.renderThread.callOnRenderThread {
            Triple(e.getMakeupParts(), e.makeupMesh.vertices!!.copyOf(), e.keyframes.first { it.valid }.landmarks.copyOf())
        }!!
        for (part in parts) {
            // Any kind other than the four eye parts is checked against the outer lip landmarks.
            val idx = when (part.kind) {
                "eyeBrightR" -> MakeupIndices.EYE_RIGHT
                "eyeBrightL" -> MakeupIndices.EYE_LEFT
                "underEyeR" -> MakeupIndices.UNDER_EYE_RIGHT
                "underEyeL" -> MakeupIndices.UNDER_EYE_LEFT
                else -> MakeupIndices.LIP_OUTER
            }
            // Vertices are 6 floats apart and start with their uv position, so these are the
            // points each part is drawn with.
            val drawn = (part.offset until part.offset + part.count).map { at[it * 6] to at[it * 6 + 1] }
            // Landmarks are x, y, z triples in tracker pixels. Dividing by the tracker size and
            // flipping y gives uv, so a landmark at y 0 maps to 1.
            val mark = idx.map { marks[it * 3] / e.width to 1 - marks[it * 3 + 1] / e.height }
            // Each part's box meets its landmarks' box, and its middle lies across the same span (eyes side by side).
            for (axis in listOf<(Pair<Float, Float>) -> Float>({ it.first }, { it.second })) {
                assertTrue(part.kind, drawn.minOf(axis) < mark.maxOf(axis) && mark.minOf(axis) < drawn.maxOf(axis))
            }
            assertTrue(part.kind, (drawn.minOf { it.first } + drawn.maxOf { it.first }) / 2 in mark.minOf { it.first }..mark.maxOf { it.first })
        }
        // The applied look is kept so it can be replayed frame by frame below.
        val look = r.appliedPreset!!

        // A look without values and no adjustments: every key neutral.
        value("clearAdjustments")
        // A version 1 manifest with no values.
        value("setLookBytes", mapOf("bytes" to GfxFiles.gfx(GfxFiles.manifest(1))))
        // The test waits until the eye warps are gone and temp is back to 0.
        host.idleUntil(20_000) { pass.warpCount == 0 && pass.tone[1] == 0f }
        assertEquals(null, pass.lut)
        // Only entries 16 to 18, the blush colour, may stay non-zero; every amount is 0.
        assertTrue(pass.tone.withIndex().all { (i, v) -> v == 0f || i in 16..18 })
        assertArrayEquals(FloatArray(4), pass.makeupAmount, 0f)
        val cleared = r.appliedPreset!!
        value("stop")

        // The same composed look over a tracked face, frame by frame (the app's tracker
        // stand-in is not timed to its frames here).
        val f = BeautyRenderer(host.activity).apply {
            // The standalone renderer has a 1280 by 720 frame and a 720-square tracker, and it
            // draws only when frame() calls renderFrame.
            initOnRenderThread()
            width = 1280
            height = 720
            faceTracker.width = 720f
            faceTracker.height = 720f
            faceTracker.rawWidth = 720
            faceTracker.pan = 720f
        }
        val face = TestFace.landmarks()
        fun frame(l: EffectConfig) {
            f.pendingResult.set(l)
            // One timestamp marks the submission, the tracking task and the frame stamp
            // (milliseconds times 1_000_000 gives nanoseconds), so the tracked result matches this
            // frame.
            val ts = SystemClock.elapsedRealtime()
            f.faceTracker.markSubmitted(ts)
            // The tracking task runs on this thread over a blank 256 by 256 image, with the
            // scripted backend supplying the landmarks.
            FrameTrackingTask(ts, f.faceTracker, IntArray(256 * 256), 256, 256).invoke(ScriptedBackend(face))
            f.frameStamp = ts * 1_000_000
            f.renderFrame()
        }
        frame(look)
        val fp = f.beauty
        // The warm look's blush amount reaches entry 19.
        assertEquals(0.3f, fp.tone[19], 0f)
        // Lips tinted with the set colour, eyes with the eye tint.
        assertArrayEquals(floatArrayOf(0f, 0.6f, 0.5f, 0f), fp.makeupAmount, 1e-6f)
        assertArrayEquals(floatArrayOf(0.9f, 0.1f, 0.2f, 0f, 0.35f, 0.55f, 0.85f), fp.makeupColors.copyOfRange(4, 11), 1e-6f)
        assertTrue(fp.makeupRect[2] > 0f)
        // bigEyes scales each eye by 0.15 about its centre, within 0.22 face widths (frame pixels, y up).
        fun x(i: Int) = face[i * 3] * 1280 / 256
        // Landmarks are in 256-pixel image units, and these functions scale them to the 1280 by
        // 720 frame and flip y. For example, x 128 maps to 640 and y 0 maps to 720.
        fun y(i: Int) = 720 - face[i * 3 + 1] * 720 / 256
        // The face width is the frame-pixel distance between landmarks 454 and 234.
        val faceWidth = Math.hypot((x(454) - x(234)).toDouble(), (y(454) - y(234)).toDouble()).toFloat()
        assertEquals(2, fp.warpCount)
        for ((k, eye) in listOf(MakeupIndices.EYE_RIGHT, MakeupIndices.EYE_LEFT).withIndex()) {
            // Each warp entry takes 12 floats: centre x and y, radius, then six values starting at
            // offset 4.
            val o = k * 12
            assertEquals(eye.map { x(it) }.average().toFloat(), fp.warp[o], 0.01f)
            assertEquals(eye.map { y(it) }.average().toFloat(), fp.warp[o + 1], 0.01f)
            assertEquals(0.22f * faceWidth, fp.warp[o + 2], 0.01f)
            assertArrayEquals(floatArrayOf(0.15f, 0f, 0f, 0.15f, 0f, 0f), fp.warp.copyOfRange(o + 4, o + 10), 1e-6f)
        }
        // The cleared look on the (still tracked) face: no moves, no makeup, no blush.
        frame(cleared)
        // The tracker still reports the face, so the zeros below come from the cleared look.
        assertTrue(fp.spots[2] > 0f)
        assertEquals(0, fp.warpCount)
        assertArrayEquals(FloatArray(4), fp.makeupAmount, 0f)
        assertEquals(0f, fp.tone[19], 0f)
        f.releaseOnRenderThread()
    }
}
