package app.effects

import com.weldelix.gravix_cloud.rtc.GxCaptureSwitcher

/**
 * Kind 0 runs the action directly; any other kind hands it to GxCaptureSwitcher.runSafely.
 */
class ActionRunnable(val action: () -> Unit, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> action()
            else -> GxCaptureSwitcher.runSafely(action)
        }
    }
}
