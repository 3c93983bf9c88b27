/*
 * Holds the state of an asynchronous GPU-to-CPU frame readback. The GL side owns a pack target,
 * three pixel buffers and a fence and time for each. A worker thread copies mapped buffers into
 * output slots and delivers them to the consumer. The pixel buffers and output slots move through
 * the small state machines in slotStates and slotHeld, which both threads touch, so these are
 * atomic arrays. releaseGl needs the GL context current on the calling thread, while release only
 * stops the worker.
 */
package app.effects

import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import app.camera2.FrameForwarder
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicIntegerArray

/**
 * CPU output path: the output is packed to I420 on the GPU, read back asynchronously through three
 * pixel buffers and copied on a worker thread into four reusable [BufferSlot]s for [callback].
 */
class PixelReadback(val loader: (String) -> Any?) {
    var workerThread: HandlerThread? = null
    var workerHandler: Handler? = null
    @Volatile var callback: FrameForwarder? = null
    var programId = 0
    var positionLoc = -1
    var texCoordLoc = -1
    var texLoc = -1
    var sizeLoc = -1
    var strideLoc = -1
    var width = 0
    var height = 0
    var stride = 0
    var bufferSize = 0
    var packTexture = 0
    var packFramebuffer = 0
    /**
     * GL names of the three pixel buffers, generated and deleted together; a zero first entry
     * means none exist, which releaseGl relies on.
     */
    val pixelBuffers = IntArray(3)
    /** Per pixel buffer: 0 free, 1 read pending, 2 mapped and posted to the worker, 3 waiting for unmap. */
    val slotStates = AtomicIntegerArray(3)
    @Volatile var outputSlots: Array<BufferSlot>? = null
    /** Per output slot: 0 free, 1 held by the consumer. */
    val slotHeld = AtomicIntegerArray(4)
    var writeIndex = 0
    var readIndex = 0
    var pendingReads = 0
    val mappedBuffers = arrayOfNulls<ByteBuffer>(3)
    /** Frames dropped: by the GL side (no free or mappable pixel buffer) and by the worker (no free slot). */
    @Volatile var droppedFrames = 0L
    val bufferFences = LongArray(3)
    val slotTimes = LongArray(3)
    /**
     * Built once, one delivery runnable per pixel buffer index, each bound back to this readback.
     */
    val deliverTasks = Array(3) { TaskRunnable(it, 0, this) }
    // Worker-side counters: frames dropped for want of a slot (the one drop counter), copy time sum, copies, deliveries.
    var readTimeNanos: Long
        get() = droppedFrames
        set(value) { droppedFrames = value }
    @Volatile var copyNanos = 0L
    @Volatile var copyCount = 0L
    @Volatile var deliveredCount = 0L

    /** Frees the pack target and the pixel buffers; GL thread. */
    fun releaseGl() {
        // Each object is deleted only when its name is nonzero, so a second releaseGl call issues
        // no deletes.
        if (packFramebuffer != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(packFramebuffer), 0)
        if (packTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(packTexture), 0)
        if (pixelBuffers[0] != 0) GLES20.glDeleteBuffers(3, pixelBuffers, 0)
        packFramebuffer = 0
        packTexture = 0
        pixelBuffers.fill(0)
        // Returns all three buffers to free with nothing mapped, so a later setup starts from
        // state 0.
        for (b in 0..2) {
            mappedBuffers[b] = null
            slotStates.set(b, 0)
        }
        pendingReads = 0
    }

    /** Stops the worker and drops the consumer. */
    fun release() {
        callback = null
        // quitSafely lets messages already due run before the looper stops; a later restart needs
        // a new thread.
        workerThread?.quitSafely()
        workerThread = null
        workerHandler = null
    }
}
