package app.effects

import android.opengl.EGL14
import android.opengl.EGLContext
import android.opengl.EGLDisplay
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
    val callback: (String) -> String,
    val doneSync: AtomicLongArray
) {
    val thread = HandlerThread("lumen-output-encoder", Process.THREAD_PRIORITY_DISPLAY)
    lateinit var handler: Handler
    var display: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    var context: EGLContext? = EGL14.EGL_NO_CONTEXT
    var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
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
