/*
 * Follows camera availability in two ways. AvailabilityListener reposts each callback to the main
 * looper, where it runs a kind-3 TaskDispatcher with the dispatcher and a CameraEvent.
 * AvailabilityTracker keeps an insertion-ordered set of available ids, and AvailabilityRegistry
 * registers a tracker so its callbacks arrive on the main thread.
 */
package camera.device

import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import app.camera.CameraEventDispatcher
import app.camera2.TaskDispatcher

/** A camera became available (true) or unavailable (false). */
class CameraEvent(val cameraId: String, val available: Boolean)

/** Turns CameraManager availability callbacks into CameraEvents run on the main thread by [dispatcher]. */
class AvailabilityListener(val dispatcher: CameraEventDispatcher) : CameraManager.AvailabilityCallback() {
    private val main = Handler(Looper.getMainLooper())

    override fun onCameraAvailable(cameraId: String) {
        main.post { TaskDispatcher(3, dispatcher, CameraEvent(cameraId, true)).invoke() }
    }

    override fun onCameraUnavailable(cameraId: String) {
        main.post { TaskDispatcher(3, dispatcher, CameraEvent(cameraId, false)).invoke() }
    }
}

/** Keeps the set of camera ids the system currently reports available. */
class AvailabilityTracker : CameraManager.AvailabilityCallback() {
    /**
     * Wrapped in a synchronized set so other threads can read it while callbacks change it;
     * iterating it still needs a lock on the set itself.
     */
    val available: MutableSet<String> = java.util.Collections.synchronizedSet(LinkedHashSet())

    override fun onCameraAvailable(cameraId: String) {
        available.add(cameraId)
    }

    override fun onCameraUnavailable(cameraId: String) {
        // Removing an absent id does nothing, and re-adding a present one keeps a single entry.
        available.remove(cameraId)
    }
}

/** The CameraManager trackers are registered with. */
class AvailabilityRegistry(val manager: CameraManager) {
    fun register(tracker: AvailabilityTracker) {
        manager.registerAvailabilityCallback(tracker, Handler(Looper.getMainLooper()))
    }
}
