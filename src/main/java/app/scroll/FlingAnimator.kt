/*
 * Auto-scrolls a ListView during an edge drag. FlingAnimator holds the run, start and cancel flags
 * and checks that the list can still scroll its way. RampScroller maps time to a speed fraction.
 */
package app.scroll

import android.view.View
import android.widget.ListView

/**
 * Scrolls [recycler] while a drag rests near its edge; [direction] is 1 (down) or -1 (up).
 * TaskRunner2 kind 4 is its per-frame step.
 */
class FlingAnimator(val touch: View, val recycler: ListView, private val direction: Int) {
    var running = false
    var needsStart = false
    var needsCancel = false
    val scroller = RampScroller()

    fun canContinue(): Boolean = recycler.canScrollList(direction)
}

/** Speed ramp: up to 0.5 over [rampUpMs], then from 1 - momentum towards 1 after [stopTime]. */
class RampScroller {
    var startTime = 0L
    /**
     * A value of -1 means no stop time is set, so progressAt stays on the ramp-up branch.
     */
    var stopTime = -1L
    var lastTime = 0L
    var momentum = 0f
    var scale = 1f
    var timeoutMs = 500
    var rampUpMs = 500

    fun progressAt(now: Long): Float {
        if (now < startTime) return 0f
        if (stopTime < 0 || now < stopTime) {
            // For example, 250 ms after startTime with rampUpMs 500 gives 0.5 * 0.5 = 0.25. From
            // 500 ms on it holds at 0.5.
            return 0.5f * ((now - startTime) / rampUpMs.toFloat()).coerceIn(0f, 1f)
        }
        // For example, momentum 0.4 and timeoutMs 500, checked 250 ms after stopTime, give 0.6 +
        // 0.4 * 0.5 = 0.8.
        return (1 - momentum) + momentum * ((now - stopTime) / timeoutMs.toFloat()).coerceIn(0f, 1f)
    }
}
