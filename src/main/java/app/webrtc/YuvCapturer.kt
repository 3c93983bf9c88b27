package app.webrtc

import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.opengl.GLES30
import app.effects.BufferSlot
import app.camera2.FrameSource
import java.util.IdentityHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.webrtc.CapturerObserver
import org.webrtc.JavaI420Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

/**
 * Feeds GPU-processed camera frames into a WebRTC [CapturerObserver]
 * as RGB texture buffers.
 */
class YuvCapturer(
    private val observer: CapturerObserver,
    val eglContext: EGLContext,
    private val textureFrames: Boolean,
) : FrameSource {

    /**
     * All EGL work runs on this dedicated thread, the only thread where the context is current.
     */
    private val thread = HandlerThread("gravix-yuv").apply { start() }
    private val handler = Handler(thread.looper)

    // Nullable: EGL14's EGL_NO_* constants are null where its native class init has not run.
    var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    var surface: EGLSurface? = EGL14.EGL_NO_SURFACE
    lateinit var yuvConverter: YuvConverter

    /** Frames arrive as textures (true) or as CPU I420 slots (false). */
    val texturePath get() = textureFrames

    /** Frames handed in so far; a lens switch compares against it. */
    @Volatile var epoch = 0

    private var pendingFrames = 0

    @Volatile private var running = true
    @Volatile private var capturedFrames = 0
    private var retries = 0
    @Volatile private var fenceTimeouts = 0

    private val name = "webrtc"

    override fun getName() = name
    override fun getCapturedFrames() = capturedFrames

    override fun getFenceTimeouts(): Map<String, Int> =
        mapOf("fenceTimeouts" to fenceTimeouts)

    /**
     * The constructor blocks for at most 3 seconds while the handler thread sets up EGL.
     */
    init {
        val latch = CountDownLatch(1)
        handler.post({
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(display, version, 0, version, 1)
            val attribs = intArrayOf(
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val num = IntArray(1)
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0)
            // Sharing with eglContext makes texture IDs from that context valid in this one.
            context = EGL14.eglCreateContext(
                display, configs[0], eglContext,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            )
            // 1x1 pbuffer so the context can be made current.
            surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            // The handler given to each TextureBufferImpl is this thread's, so yuv conversions run
            // where this context is current.
            EGL14.eglMakeCurrent(display, surface, surface, context)
            yuvConverter = YuvConverter()
            latch.countDown()
        })
        latch.await(3, TimeUnit.SECONDS)
    }

    private val transform = Matrix()
    /**
     * This release callback does nothing, so releasing a frame never frees the texture here.
     */
    private val releaseCallback = Runnable { }
    private val identityMap = IdentityHashMap<Any, Any>()

    /** Hands the oldest queued frame to WebRTC and drops it from the queue. */
    fun deliverFrame() {
        // When stopped, a frame is not delivered but is still removed from the queue.
        if (running) {
            val buffer = TextureBufferImpl(
                widths[0], heights[0], VideoFrame.TextureBuffer.Type.RGB,
                textureIds[0], transform, handler, yuvConverter, releaseCallback,
            )
            // The frame is delivered with rotation 0.
            val frame = VideoFrame(buffer, 0, adjustTimestamp(timestamps[0]))
            observer.onFrameCaptured(frame)
            // This drops the capturer's own reference; the observer retains the frame if it keeps
            // it.
            frame.release()
            capturedFrames++
        }
        // Move the queued frames down by one slot.
        val count = pendingFrames
        // The arrays hold two slots, so at most slot 1 moves into slot 0.
        for (i in 1 until count) {
            textureIds[i - 1] = textureIds[i]
            widths[i - 1] = widths[i]
            heights[i - 1] = heights[i]
            timestamps[i - 1] = timestamps[i]
            fences[i - 1] = fences[i]
        }
        pendingFrames--
    }

    /** Texture path: queues a rendered texture once its fence has signalled, then delivers it. */
    fun onTextureFrame(textureId: Int, width: Int, height: Int, timestampNs: Long, fence: Long) {
        epoch++
        handler.post {
            if (!running) return@post
            if (fence != 0L) {
                // The fence belongs to the renderer's context; waiting here orders its draw before our read.
                val r = GLES30.glClientWaitSync(fence, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, 50_000_000L)
                if (r == GLES30.GL_TIMEOUT_EXPIRED) fenceTimeouts++
            }
            // A full queue hands on its oldest frame first.
            if (pendingFrames == 2) deliverFrame()
            val i = pendingFrames
            textureIds[i] = textureId
            widths[i] = width
            heights[i] = height
            timestamps[i] = timestampNs
            fences[i] = fence
            pendingFrames++
            deliverFrame()
        }
    }

    /** CPU path: wraps a read-back I420 slot; the slot goes back to its pool when WebRTC releases it. */
    fun onI420Frame(slot: BufferSlot, width: Int, height: Int, timestampNs: Long) {
        epoch++
        handler.post {
            if (!running) { slot.release(); return@post }
            val chromaStride = (slot.stride + 1) / 2
            val buffer = JavaI420Buffer.wrap(
                width, height, slot.yPlane!!, slot.stride, slot.uPlane!!, chromaStride,
                slot.vPlane!!, chromaStride, Runnable { slot.release() },
            )
            val frame = VideoFrame(buffer, 0, adjustTimestamp(timestampNs))
            observer.onFrameCaptured(frame)
            frame.release()
            capturedFrames++
        }
    }

    private val textureIds = IntArray(2)
    private val widths = IntArray(2)
    private val heights = IntArray(2)
    private val timestamps = LongArray(2)
    private val fences = LongArray(2)


    override fun stop() {
        running = false
        // Queued frames are dropped without being delivered.
        pendingFrames = 0
        runCatching { observer.onCapturerStopped() }
        // Teardown runs on the handler thread where the context is current; quitSafely still runs
        // this already-posted message.
        handler.post({
            yuvConverter.release()
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
        })
        thread.quitSafely()
    }

    private fun adjustTimestamp(gravixTimeNs: Long): Long {
        // This converts from the elapsedRealtime base to the System.nanoTime base. Example: with
        // elapsedRealtime 5_000 ns ahead, a timestamp of 12_000 becomes 7_000.
        val offset = SystemClock.elapsedRealtimeNanos() - System.nanoTime()
        val adjusted = gravixTimeNs - offset
        if (retries < 3) {
            retries++
            val delay = (System.nanoTime() - adjusted) / 1_000_000
        }
        return adjusted
    }
}
