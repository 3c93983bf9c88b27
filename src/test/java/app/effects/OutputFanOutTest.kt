package app.effects

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.view.Surface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.atomic.AtomicLongArray

// GL calls are no-ops here (fences and buffer maps give 0/null): checked through the state left.
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OutputFanOutTest {
    private val shader: (String) -> Any? = { "#version 300 es\nvoid main() {}\n" }

    @Test
    fun outputRingFeedsTheEncoderAndRebuildsOnResize() {
        val blitter = OutputBlitter(shader)
        // No consumer: nothing is drawn.
        blitter.renderFrame(3, 1920, 1080, 1080, 1080, false, 1L, null, 0, null, null, 0)
        assertEquals(0, blitter.programId)
        val encoder = FrameEncoder(EGL14.eglGetCurrentContext(), Surface(SurfaceTexture(1)), 1080, 1080, shader, blitter.inFlight)
        blitter.encoder = encoder
        blitter.renderFrame(3, 1920, 1080, 1080, 1080, false, 2L, null, 0, null, null, 0)
        assertTrue(blitter.textures.take(4).all { it != 0 })
        assertEquals(1, blitter.ringIndex)
        // Centre crop of 16:9 into a square keeps 0.5625 of the width.
        assertEquals(0.5625f, blitter.scaleX, 1e-6f)
        // A size change rebuilds the ring at the new size.
        blitter.renderFrame(3, 1280, 720, 640, 360, true, 3L, null, 0, null, null, 0)
        assertEquals(640, blitter.lastWidth)
        assertEquals(1f, blitter.scaleX, 0f)
        encoder.release()
        assertFalse(encoder.thread.isAlive)
        assertEquals(0, encoder.count)
        blitter.releaseRing()
        assertEquals(0, blitter.textures[0])
    }
}
