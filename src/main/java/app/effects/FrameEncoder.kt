package app.effects

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Process
import android.view.Surface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLongArray

class FrameEncoder(
    val sharedContext: EGLContext?,
    val surface: Surface,
    val width: Int,
    val height: Int,
    val callback: (String) -> Any?,
    val doneSync: AtomicLongArray
) {
    val thread = HandlerThread("lumen-output-encoder", Process.THREAD_PRIORITY_DISPLAY)
    lateinit var handler: Handler
    var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    // Nullable: EGL14's EGL_NO_* constants are null where its native class init has not run.
    var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    var programId = 0
    var vertexBuffer = 0
    var positionLoc = -1
    var texCoordLoc = -1
    var texLoc = -1
    var uvScaleLoc = -1
    var uvOffsetLoc = -1
    var flipXLoc = -1

    // Two-slot queue of frames waiting for the encoder thread; when full, the oldest frame is dropped.
    val pendingSlots = IntArray(2)
    val pendingTextures = IntArray(2)
    val pendingWidths = IntArray(2)
    val pendingHeights = IntArray(2)
    val pendingFences = LongArray(2)
    val pendingTimestamps = LongArray(2)
    var head = 0
    var count = 0
    val lock = Any()
    val drainTask = PostedTask(this, 3)

    init {
        thread.start()
        handler = Handler(thread.looper)
        // On the encoder thread: a recordable window surface on [surface] with a context sharing
        // the output textures, and the blit program the drain task draws with.
        handler.post {
            val dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            EGL14.eglInitialize(dpy, version, 0, version, 1)
            val configs = arrayOfNulls<EGLConfig>(1)
            val attribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE,
            )
            EGL14.eglChooseConfig(dpy, attribs, 0, configs, 0, 1, IntArray(1), 0)
            context = EGL14.eglCreateContext(dpy, configs[0], sharedContext ?: EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0)
            eglSurface = EGL14.eglCreateWindowSurface(dpy, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
            EGL14.eglMakeCurrent(dpy, eglSurface, eglSurface, context)
            display = dpy
            programId = Errors.linkProgram(callback("shaders/vertex.glsl") as String, callback("output_blit_frag.glsl") as String)
            positionLoc = GLES20.glGetAttribLocation(programId, "aPosition")
            texCoordLoc = GLES20.glGetAttribLocation(programId, "aTexCoord")
            texLoc = GLES20.glGetUniformLocation(programId, "uTex")
            uvScaleLoc = GLES20.glGetUniformLocation(programId, "uUvScale")
            uvOffsetLoc = GLES20.glGetUniformLocation(programId, "uUvOffset")
            flipXLoc = GLES20.glGetUniformLocation(programId, "uFlipX")
            vertexBuffer = Errors.createQuadBuffer()
        }
    }

    fun enqueueFrame(slot: Int, texture: Int, width: Int, height: Int, fence: Long, timestamp: Long) {
        synchronized(lock) {
            // When both slots are full, head moves past the oldest frame so the new one takes its
            // place; the encoder only ever sees the two newest frames.
            if (count == 2) {
                head = (head + 1) % 2
                count--
            }
            val tail = (head + count) % 2
            pendingSlots[tail] = slot
            pendingTextures[tail] = texture
            pendingWidths[tail] = width
            pendingHeights[tail] = height
            pendingFences[tail] = fence
            pendingTimestamps[tail] = timestamp
            count++
        }
        // Posted outside the lock. The same drainTask instance is posted for every frame, so one
        // drain run may find several queued frames or none.
        handler.post(drainTask)
    }

    fun release() {
        if (!thread.isAlive) {
            return
        }
        val latch = CountDownLatch(1)
        handler.post(TaskRunner(1, this, latch))
        // Waits at most three seconds for the teardown task; quitSafely and join still run after a
        // timeout.
        latch.await(3L, TimeUnit.SECONDS)
        thread.quitSafely()
        thread.join(3000L)
    }
}
