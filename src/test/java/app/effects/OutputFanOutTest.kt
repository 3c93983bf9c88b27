/*
 * Checks three things: OutputBlitter's fan-out to an encoder and a CPU sink, the stylize and
 * post-fx passes a look turns on in BeautyRenderer, and GlRenderThread's ordering and release. The
 * blitter draws only when it has a consumer and keeps a texture ring sized to the output,
 * rebuilding the ring when the size changes. The CPU path starts a worker that packs into an I420
 * buffer. Each test releases what it created, and the final checks read the state that release
 * leaves.
 */
package app.effects

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import app.camera2.FrameForwarder
import app.webrtc.YuvCapturer
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import app.gfx.loader.GfxLoader
import java.util.concurrent.atomic.AtomicLongArray

// GL calls are no-ops here (fences and buffer maps give 0/null): checked through the state left.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OutputFanOutTest {
    /**
     * Every shader name gets the same empty GLSL ES 3.00 program.
     */
    private val shader: (String) -> Any? = { "#version 300 es\nvoid main() {}\n" }

    @Test
    fun outputRingFeedsTheEncoderAndRebuildsOnResize() {
        val blitter = OutputBlitter(shader)
        // No consumer: nothing is drawn.
        blitter.renderFrame(3, 1920, 1080, 1080, 1080, false, 1L, null, 0, null, null, 0)
        assertEquals(0, blitter.programId)
        // The encoder shares the blitter's inFlight counter and draws into a 1080-square Surface
        // over texture 1.
        val encoder = FrameEncoder(EGL14.eglGetCurrentContext(), Surface(SurfaceTexture(1)), 1080, 1080, shader, blitter.inFlight)
        blitter.encoder = encoder
        blitter.renderFrame(3, 1920, 1080, 1080, 1080, false, 2L, null, 0, null, null, 0)
        // The first frame with a consumer builds a four-texture ring and moves ringIndex from 0 to
        // 1.
        assertTrue(blitter.textures.take(4).all { it != 0 })
        assertEquals(1, blitter.ringIndex)
        // Centre crop of 16:9 into a square keeps 0.5625 of the width.
        assertEquals(0.5625f, blitter.scaleX, 1e-6f)
        // A size change rebuilds the ring at the new size.
        blitter.renderFrame(3, 1280, 720, 640, 360, true, 3L, null, 0, null, null, 0)
        assertEquals(640, blitter.lastWidth)
        // 1280×720 into 640×360 keeps the same aspect, so nothing is cropped and scaleX is 1.
        assertEquals(1f, blitter.scaleX, 0f)
        // CPU sink: a worker starts; the I420 pack target rounds the stride up to 8 and the height down to even.
        val observer = object : CapturerObserver {
            override fun onCapturerStarted(success: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) {}
        }
        blitter.renderFrame(3, 1280, 720, 1278, 721, false, 4L, null, 0, FrameForwarder(YuvCapturer(observer, EGL14.eglGetCurrentContext(), false)), null, 0)
        assertTrue(blitter.cpuPath.workerThread!!.isAlive)
        // 1278 rounds up to the next multiple of 8, which is 1280, and 721 rounds down to 720.
        // 1280 × 720 × 3 / 2 holds the Y plane plus two quarter-size chroma planes.
        assertEquals(1280, blitter.cpuPath.stride)
        assertEquals(1280 * 720 * 3 / 2, blitter.cpuPath.bufferSize)
        blitter.setCpuSink(null)
        // Removing the sink drops the worker's handler.
        assertNull(blitter.cpuPath.workerHandler)
        encoder.release()
        // release ends the encoder's thread and leaves count at 0.
        assertFalse(encoder.thread.isAlive)
        assertEquals(0, encoder.count)
        blitter.releaseRing()
        // releaseRing zeroes the texture names.
        assertEquals(0, blitter.textures[0])
    }

    @Test
    fun aFrameRunsTheStylizeAndPostFxPassesTheAppliedLookEnables() {
        val context = RuntimeEnvironment.getApplication()
        // Presets are loaded from the app assets through GfxLoader, the same way as any other look
        // bytes.
        fun look(name: String) = (GfxLoader.loadFromBytes(context, context.assets.open("presets/$name.gfx").readBytes()) as ModelPayload).config
        val r = BeautyRenderer(context)
        r.initOnRenderThread()
        r.width = 1280
        r.height = 720
        r.pendingResult.set(look("comic"))
        r.renderFrame()
        // Toon with ink: two half-resolution work passes, the edge trail, then the toon pass; no post-fx.
        assertEquals(4, r.stylizer.getPassCount())
        assertEquals(0, r.postFx.passCount)
        assertTrue(r.emitterBatch.program != 0)
        r.pendingResult.set(look("film"))
        r.renderFrame()
        // Switching to film turns stylizing off and its single post-fx pass on; each renderFrame
        // counts one frame, so two frames in total.
        assertFalse(r.stylizer.isValid())
        assertEquals(1, r.postFx.passCount)
        assertEquals(2L, r.framesRendered)
        r.releaseOnRenderThread()
    }

    @Test
    fun glWorkRunsInOrderOnTheRenderThreadUntilRelease() {
        val r = BeautyRenderer(RuntimeEnvironment.getApplication())
        val gl = GlRenderThread(r, EGL14.EGL_NO_CONTEXT)
        val seen = ArrayList<String>()
        // post queues work in order. callOnRenderThread waits for its own block, which runs after
        // the earlier posts, so the list shows both entries and the first names the render thread.
        gl.post { seen.add(Thread.currentThread().name) }
        gl.post { seen.add("second") }
        assertEquals(listOf("gravix-render", "second"), gl.callOnRenderThread { seen.toList() })
        // Release frees the renderer's GL state on the thread, then the thread ends.
        r.frameSource = GlInitTask(r)
        gl.release()
        assertNull(r.frameSource)
        // After release no work runs, and callOnRenderThread returns null instead of a result.
        assertNull(gl.callOnRenderThread { 1 })
    }
}
