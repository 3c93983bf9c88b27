package app.effects

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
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
    private val sharedContext: EGLContext,
) {
    private val thread = HandlerThread("gravix-render", Process.THREAD_PRIORITY_DISPLAY)
    private lateinit var handler: Handler

    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE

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

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    fun post(block: () -> Unit) {
        if (thread.isAlive) handler.post(ActionRunnable(block))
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

private class ActionRunnable(
    private val action: () -> Unit,
) : Runnable {
    override fun run() {
        action()
    }
}
