package app.effects

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A reusable readback slot of [pool]. Owns its pre-allocated ByteBuffer.
 */
class BufferSlot(val pool: PixelReadback, val slot: Int, size: Int) {

    var width: Int = 0
    var height: Int = 0
    var stride: Int = 0
    var yPlane: ByteBuffer? = null
    var uPlane: ByteBuffer? = null
    var vPlane: ByteBuffer? = null

    /** Direct buffer of [size] bytes in native byte order. */
    val buffer: ByteBuffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())

    var timestamp: Long = 0L

    /** Resets the pool's counter for this slot if the pool still holds this slot. */
    fun release() {
        // The identity check stops a stale holder from clearing a slot the pool has since given to
        // another BufferSlot. It does nothing when outputSlots is null or the slot is out of range.
        pool.outputSlots?.getOrNull(slot)?.let { if (it === this) pool.slotHeld.set(slot, 0) }
    }
}
