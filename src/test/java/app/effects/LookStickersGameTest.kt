/*
 * Renders a look with face and screen stickers and a balance game through BeautyRenderer, feeding
 * it tracked faces via FrameTrackingTask and ScriptedBackend. The first test gives the stream
 * output a FrameForwarder so the overlays are drawn there. It then checks where the sticker quads
 * land, which sprites the game owns, that faceFound started the game, and that face stickers hide
 * once the face is gone. The second test drives FaceEvents.detect and FaceEvents.shown directly.
 */
package app.effects

import android.os.SystemClock
import app.gfx.loader.GfxLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LookStickersGameTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The output is 1280×720 while the tracker is set up for a 720-wide frame; these fields are
     * set directly, before any tracked frame.
     */
    private fun renderer(): BeautyRenderer = BeautyRenderer(context).apply {
        initOnRenderThread()
        width = 1280
        height = 720
        faceTracker.width = 720f
        faceTracker.height = 720f
        faceTracker.rawWidth = 720
        faceTracker.pan = 720f
    }

    /** One tracked frame of [face] (256-pixel buffer space), stamped now. */
    private fun track(r: BeautyRenderer, face: FloatArray?) {
        val ts = SystemClock.elapsedRealtime()
        r.faceTracker.markSubmitted(ts)
        FrameTrackingTask(ts, r.faceTracker, IntArray(256 * 256), 256, 256).invoke(ScriptedBackend(face))
    }

    @Test
    fun stickersArePlacedOnTheFaceOrScreenAndTheGameStartsOnItsEvent() {
        // Four stickers: one on the face at half width and three on the screen. The balance game
        // starts on faceFound after a 1 s countdown and takes stickers 2 and 3 as its prop and
        // ball.
        val manifest = GfxFiles.manifest(19, """"stickers":[{"file":"sticker0.png","anchor":"face","width":0.5},""" +
            """{"file":"sticker1.png","anchor":"screen"},{"file":"sticker2.png","anchor":"screen"},{"file":"sticker3.png","anchor":"screen"}],""" +
            """"game":{"template":"balance","start":{"event":"faceFound","countdownS":1},"sprites":{"prop":2,"ball":3}}""")
        val png = GfxFiles.png(64, 32)
        val bytes = GfxFiles.gfx(manifest, "sticker0.png" to png, "sticker1.png" to png, "sticker2.png" to png, "sticker3.png" to png)
        val r = renderer()
        // The overlays are drawn into the stream output.
        r.texturePathForwarder = app.camera2.FrameForwarder(app.webrtc.YuvCapturer(object : org.webrtc.CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: org.webrtc.VideoFrame) {}
        }, android.opengl.EGL14.eglGetCurrentContext(), false))
        r.pendingResult.set((GfxLoader.loadFromBytes(context, bytes) as ModelPayload).config)
        val face = TestFace.landmarks()
        track(r, face)
        r.renderFrame()
        val overlay = r.stickerOverlay
        assertTrue(r.stickersEnabled)
        assertTrue(overlay.textures.take(4).all { it != 0 })
        // The stickers named in the game's sprites are owned by the game; sticker 0, the face
        // sticker, is not.
        assertTrue(overlay.gameOwned[2] && overlay.gameOwned[3] && !overlay.gameOwned[0])
        // The face sticker is centred on the nose tip (landmark 1), half an eye span wide, 2:1.
        val sx = 1280f / 256
        val sy = 720f / 256
        // Each sprite has four vertices of four floats, x and y first; sprite 0 fills entries 0–15
        // and sprite 1 starts at 16.
        val quad = overlay.spritePositions
        val cx = (quad[0] + quad[4] + quad[8] + quad[12]) / 4
        val cy = (quad[1] + quad[5] + quad[9] + quad[13]) / 4
        assertEquals(face[3] * sx / 1280, cx, 1e-3f)
        // Quad positions are normalized to the output, with y flipped as 1 − y / 720.
        assertEquals(1 - face[4] * sy / 720, cy, 1e-3f)
        val span = Math.hypot(((face[99] - face[789]) * sx).toDouble(), ((face[100] - face[790]) * sy).toDouble())
        // The edge from vertex 0 to vertex 1, measured in output pixels, must be half the eye span
        // to within half a pixel.
        assertEquals(span / 2, Math.hypot(((quad[4] - quad[0]) * 1280).toDouble(), ((quad[5] - quad[1]) * 720).toDouble()), 0.5)
        // The screen sticker sits at the frame centre, 0.3 of its width.
        assertEquals(0.5f, (overlay.spritePositions[16] + overlay.spritePositions[20]) / 2, 1e-4f)
        assertEquals(0.3f, overlay.spritePositions[20] - overlay.spritePositions[16], 1e-4f)
        assertTrue(overlay.spriteVisible[0] && overlay.spriteVisible[1])
        // faceFound started the game's countdown; the output stage drew its prop and ball.
        val game = overlay.game!!
        assertEquals(1, game.state)
        assertEquals(2, overlay.landmarkBuffers.count)
        // Index 1 of faceEvents is true while a face is found, as FaceEvents.detect sets it in the
        // test below.
        assertTrue(r.faceEvents[1])

        // The face leaves: face stickers hide, screen stickers stay.
        track(r, null)
        // Robolectric's SystemClock.sleep advances its clock, so this frame comes 600 ms after the
        // faceless track.
        SystemClock.sleep(600)
        r.renderFrame()
        assertFalse(r.faceEvents[1])
        assertFalse(overlay.spriteVisible[0])
        assertTrue(overlay.spriteVisible[1])
        r.releaseOnRenderThread()
    }

    @Test
    fun faceEventsAndTriggerStates() {
        // out is sized to hold every event name; detect fills it from the landmarks, and with null
        // landmarks index 0 stays true while index 1 turns false.
        val out = BooleanArray(AssetNames.eventNames.size)
        val face = TestFace.landmarks()
        FaceEvents.detect(face, out)
        assertEquals(listOf(true, true, false, false, false, false), out.take(6))
        // Lips apart by a fifth of the face height: mouthOpen.
        face[14 * 3 + 1] = face[13 * 3 + 1] + 0.2f * (face[152 * 3 + 1] - face[10 * 3 + 1])
        FaceEvents.detect(face, out)
        assertTrue(out[2])
        FaceEvents.detect(null, out)
        assertEquals(listOf(true, false), out.take(2))
        // shown takes a mode name and three flags; among the cases tried, "toggle" gives false
        // only when all three flags are true.
        assertTrue(FaceEvents.shown("hide", false, false, false))
        assertTrue(FaceEvents.shown("toggle", true, true, false))
        assertTrue(FaceEvents.shown("toggle", true, false, true))
        assertFalse(FaceEvents.shown("toggle", true, true, true))
        assertTrue(FaceEvents.shown("play", false, false, false))
    }
}
