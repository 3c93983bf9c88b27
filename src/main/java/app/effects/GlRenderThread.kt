package app.effects

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.view.Choreographer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Dedicated render thread holding the EGL state used by [owner].
 */
class GlRenderThread(
    private val owner: BeautyRenderer,
    // Nullable: EGL14.EGL_NO_CONTEXT (no sharing) is null where EGL14's native class init has not run.
    private val sharedContext: EGLContext?,
) {
    private val thread = HandlerThread("gravix-render", Process.THREAD_PRIORITY_DISPLAY)
    private lateinit var handler: Handler

    // Nullable: EGL14's EGL_NO_* constants are null where its native class init has not run.
    private var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE

    // -------------------------------------------------------------------------
    // Render loop via postFrameCallback
    // -------------------------------------------------------------------------

    private val renderLoop = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            owner.frameSource?.onFrame()
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /** Whether the render loop keeps rescheduling itself. */
    @Volatile private var running: Boolean = false

    init {
        thread.start()
        handler = Handler(thread.looper)
        // ES3 context sharing textures with [sharedContext], kept current on a 1×1 pbuffer; the
        // render loop starts from the render looper so vsync callbacks arrive on this thread.
        handler.post {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(display, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            val attribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE,
            )
            EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, IntArray(1), 0)
            eglContext = EGL14.eglCreateContext(display, configs[0], sharedContext ?: EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
            eglSurface = EGL14.eglCreatePbufferSurface(display, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)
            eglDisplay = display
            running = true
            Choreographer.getInstance().postFrameCallback(renderLoop)
        }
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    fun post(block: () -> Unit) {
        if (thread.isAlive) handler.post(ActionRunnable(block, 0))
    }

    /**
     * Runs [block] on the render thread and blocks the caller until it completes,
     * returning the result. Runs directly when already on the render thread.
     * Returns null on timeout or if the thread is dead.
     */
    fun <T : Any> callOnRenderThread(block: () -> T?): T? {
        if (!thread.isAlive) return null
        if (Looper.myLooper() == thread.looper) {
            return block()
        }
        val latch = CountDownLatch(1)
        val result = arrayOfNulls<Any>(1)
        handler.post {
            result[0] = block()
            latch.countDown()
        }
        val completed = latch.await(3, TimeUnit.SECONDS)
        return if (completed) result[0] as? T else null
    }

    /** Stops the render loop, releases GL state on the render thread and quits the thread. */
    fun release() {
        running = false
        owner.frameSource = null
        if (thread.isAlive) {
            callOnRenderThread {
                owner.releaseOnRenderThread()
                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    if (eglSurface != EGL14.EGL_NO_SURFACE) {
                        EGL14.eglDestroySurface(eglDisplay, eglSurface)
                    }
                    EGL14.eglDestroyContext(eglDisplay, eglContext)
                    EGL14.eglTerminate(eglDisplay)
                    eglDisplay = EGL14.EGL_NO_DISPLAY
                    eglContext = EGL14.EGL_NO_CONTEXT
                    eglSurface = EGL14.EGL_NO_SURFACE
                }
            }
            thread.quitSafely()
            thread.join(3000)
        }
    }

    fun interface FrameSource {
        fun onFrame()
    }
}
