package app.player

import timing.FrameTimer

/**
 * Shared suppliers: a main-looper handler, a frame timer and a codec buffer info.
 */
class Suppliers(val idx: Int) : () -> Any {
    /**
     * Each call returns a new instance; only the suppliers are shared.
     */
    override fun invoke(): Any = when (idx) {
        // Bound to the main looper, so posted work runs on the UI thread.
        0 -> android.os.Handler(android.os.Looper.getMainLooper())
        1 -> FrameTimer()
        else -> android.media.MediaCodec.BufferInfo()
    }

    companion object {
        @JvmField val HANDLER_FACTORY = Suppliers(0)
        @JvmField val FRAME_TIMER_FACTORY = Suppliers(1)
        @JvmField val BUFFER_INFO_FACTORY = Suppliers(2)
    }
}
