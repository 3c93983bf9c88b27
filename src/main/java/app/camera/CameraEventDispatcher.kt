/*
 * One camera-event callback that records each camera's latest availability by id, before any
 * listener runs, then calls every registered listener in order.
 */
package app.camera

import camera.device.CameraEvent
import java.util.concurrent.CopyOnWriteArrayList

/** Hands camera availability events to its listeners and remembers each camera's last state. */
class CameraEventDispatcher : (CameraEvent) -> Unit {
    val listeners = CopyOnWriteArrayList<(CameraEvent) -> Unit>()
    val states = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    override fun invoke(event: CameraEvent) {
        states[event.cameraId] = event.available
        for (l in listeners) l(event)
    }
}
