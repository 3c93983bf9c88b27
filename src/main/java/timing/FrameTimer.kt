/*
 * Sleeps one frame interval, given in microseconds, between frames.
 */
package timing

/** Paces frames: [interval] microseconds apart, 30 fps unless set. */
class FrameTimer {
    /**
     * This is 33333 µs at 30 fps.
     */
    var interval: Long = 1_000_000L / 30

    /** Waits out one frame interval. */
    fun awaitNextFrame() {
        // 33333 µs splits into sleep(33 ms, 333000 ns).
        Thread.sleep(interval / 1000, ((interval % 1000) * 1000).toInt())
    }
}
