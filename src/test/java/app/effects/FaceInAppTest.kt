/*
 * Runs the whole app under Robolectric and checks face-driven effects end to end. One test drives
 * the effects channel through AppHost calls: it loads a look, swaps sample landmark files into
 * FaceLandmarkBackend, and polls renderer state while the render thread keeps running. The other
 * tests build a BeautyRenderer directly, load a look from GfxFiles bytes, and feed it frames with
 * the helper frames. The helper tracks each frame through FrameTrackingTask with a ScriptedBackend
 * and renders it at its own timestamp, so mood and particle results follow from known frame
 * timing.
 */
package app.effects

import android.Manifest
import android.os.SystemClock
import app.camera2.CameraFlutterPlugin
import com.gcparty.app.AppHost
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FaceInAppTest {
    @After
    fun noFace() {
        // FaceLandmarkBackend.face is a static, so it is cleared after each test. Otherwise a face
        // set here would reach the next test's backend.
        FaceLandmarkBackend.face = null
    }

    private fun sample(name: String): FloatArray {
        // The sample file is a JSON array of [x, y, z] triples.
        val a = JSONArray(File("example/$name").readText())
        // This flattens 478 points × 3 = 1434 floats: it / 3 picks the point and it % 3 picks the
        // coordinate.
        return FloatArray(1434) { a.getJSONArray(it / 3).getDouble(it % 3).toFloat() }
    }

    @Test
    fun aFaceHandedToTheModelStandInReachesFaceInViewAndTheLooksTriggers() {
        val host = AppHost.start()
        shadowOf(host.activity).grantPermissions(Manifest.permission.CAMERA)
        // The cast fails the test on any reply other than Success.
        fun value(method: String, args: Any? = null) = (host.call("gravix_effects", method, args) as AppHost.Reply.Success).value
        // The render thread moves on meanwhile: each check holds when it was last made.
        fun within(ms: Long, check: () -> Boolean): Boolean { var held = false; host.idleUntil(ms) { check().also { held = it } }; return held }
        value("start")
        // The camera session is read from the plugin registry. The !! calls fail the test if
        // starting did not create a plugin or a session.
        val session = (host.activity.flutterEngine.plugins.get(CameraFlutterPlugin::class.java) as CameraFlutterPlugin).plugin!!.session!!
        val renderer = session.renderer
        // A screen sticker shown while the mouth is open.
        val look = GfxFiles.gfx(GfxFiles.manifest(19, """"stickers":[{"file":"sticker0.png","anchor":"screen","trigger":{"event":"mouthOpen","action":"show"}}]"""),
            "sticker0.png" to GfxFiles.png(32, 32))
        // Once the default look is on, this one replaces it.
        host.idleUntil(5000) { session.baseLook != null }
        value("setLookBytes", mapOf("bytes" to look))
        FaceLandmarkBackend.face = sample("face.json")
        // Both conditions must hold in the same poll: a positive face count and face event 1 set.
        assertTrue(within(10_000) { value("faceInView") as Double > 0.0 && renderer.faceEvents[1] })
        // With the closed-mouth sample, the mouthOpen-triggered sticker stays hidden.
        assertFalse(renderer.stickerOverlay.spriteVisible[0])
        FaceLandmarkBackend.face = sample("face_mouth_open.json")
        assertTrue(within(10_000) { renderer.stickerOverlay.spriteVisible[0] })
        FaceLandmarkBackend.face = null
        // A one-second window lets faceInView fall to 0 soon after the face is removed.
        assertTrue(within(10_000) { value("faceInView", mapOf("windowSeconds" to 1)) == 0.0 && !renderer.faceEvents[1] })
        // The debug receiver tunes the engine the renderer samples.
        host.activity.sendBroadcast(android.content.Intent(host.activity.packageName + app.camera2.StartTask.DEBUG_ACTION)
            .putExtra("gateShape", "on").putExtra("clampPredict", "off").putExtra("syncedInOrder", "on"))
        assertTrue(within(2000) { renderer.faceTracker.poseGate && !renderer.faceTracker.mpClampEnabled && renderer.faceTracker.getActive() })
        value("stop")
    }

    /** Feeds [r] [face] (tracker buffer pixels) for [ms] in frames 40 ms apart, each tracked, then drawn at its own time. */
    private fun frames(r: BeautyRenderer, face: FloatArray?, ms: Int) {
        // One frame every 40 ms: 400 ms gives 10 frames and 200 ms gives 5.
        repeat(ms / 40) {
            SystemClock.sleep(40)
            val ts = SystemClock.elapsedRealtime()
            // markSubmitted is called before tracking so the task can take a latency sample for
            // this timestamp.
            r.faceTracker.markSubmitted(ts)
            FrameTrackingTask(ts, r.faceTracker, IntArray(256 * 256), 256, 256).invoke(ScriptedBackend(face))
            // frameStamp is in nanoseconds (ms × 1 000 000), so each render samples exactly at the
            // time just tracked.
            r.frameStamp = ts * 1_000_000
            r.renderFrame()
        }
    }

    /**
     * Renders a 1280 × 720 output while the tracker works in a 720 × 720 space.
     */
    private fun renderer(manifest: String, vararg files: Pair<String, ByteArray>) = BeautyRenderer(RuntimeEnvironment.getApplication()).apply {
        initOnRenderThread()
        width = 1280
        height = 720
        faceTracker.width = 720f
        faceTracker.height = 720f
        // The loader result is cast to ModelPayload, so a look that fails to load fails here. Its
        // config is queued as the renderer's pending result.
        pendingResult.set((app.gfx.loader.GfxLoader.loadFromBytes(context, GfxFiles.gfx(manifest, *files)) as ModelPayload).config)
    }

    @Test
    fun aSmileHeldPastTheLooksHoldTimeIsTheHappyMood() {
        val r = renderer(GfxFiles.manifest(20, """"mood":{"holdMs":1200}"""))
        val face = sample("face.json")
        // 400 ms of the neutral sample come first, before the mouth is changed.
        frames(r, face, 400)
        // The mouth a fifth of the eye span wider than this face's own: a smile.
        val smile = face.copyOf()
        // Index n × 3 is the x coordinate of landmark n, so this is 0.1 of the x distance from
        // landmark 33 to landmark 263, applied outward at each mouth corner.
        val widen = 0.1f * (face[263 * 3] - face[33 * 3])
        smile[61 * 3] -= widen
        smile[291 * 3] += widen
        // After 800 ms, short of the 1200 ms hold, none of the four mood events from index 6 on is
        // set.
        frames(r, smile, 800)
        assertFalse(r.faceEvents.drop(6).any { it })
        frames(r, smile, 800)
        // At 1600 ms, past the hold, only the first mood event is set.
        assertEquals(listOf(true, false, false, false), r.faceEvents.drop(6))
        // 200 ms without a face clears every mood event.
        frames(r, null, 200)
        assertFalse(r.faceEvents.drop(6).any { it })
        r.releaseOnRenderThread()
    }

    @Test
    fun faceAnchoredParticlesRenderOnTheirRegion() {
        // Two emitters of up to 40 particles at 100 per second: one with no anchor and one
        // anchored to the mouth.
        val r = renderer(GfxFiles.manifest(11, """"particles":[{"atlas":"particle0.png","cols":1,"rows":1,"max":40,"rate":100},""" +
            """{"atlas":"particle1.png","cols":1,"rows":1,"anchor":"mouth","max":40,"rate":100}]"""),
            "particle0.png" to GfxFiles.png(16, 16), "particle1.png" to GfxFiles.png(16, 16))
        frames(r, null, 200)
        // With no face, no quads are emitted, not even for the unanchored emitter.
        assertEquals(0, r.emitterBatch.count)
        frames(r, sample("face.json"), 400)
        val plan = r.emitterBatch.drawPlan!!
        assertTrue(plan.regionQuadCount[0] > 0 && plan.regionQuadCount[1] > 0)
        // The batch count is exactly the sum of the two regions' quad counts.
        assertEquals(plan.regionQuadCount[0] + plan.regionQuadCount[1], r.emitterBatch.count)
        // A frame taken between the last two analysed ones is drawn with their landmarks blended.
        r.frameStamp = (SystemClock.elapsedRealtime() - 20) * 1_000_000
        r.renderFrame()
        // The interpolation counter reaches exactly 1, so only this frame was drawn from blended
        // landmarks.
        assertEquals(1, r.stats.rawInterp.get())
        r.releaseOnRenderThread()
    }
}
