/*
 * Shared capture callback that posts each completed capture's request tag to every bound control
 * through that control's executor. bind maps a control to one executor, so binding again replaces
 * it, and the concurrent map lets bind and unbind run while deliver iterates.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import app.control.ControlBridge
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/** Hands completed captures of the session to the controls bound to it, each on its executor. */
class CaptureSink : CameraCaptureSession.CaptureCallback() {
    private val bound = ConcurrentHashMap<ControlBridge, Executor>()

    /** Stops handing results to control (binding again starts afresh). */
    fun unbind(control: ControlBridge) {
        bound.remove(control)
    }

    fun bind(control: ControlBridge, executor: Executor) {
        bound[control] = executor
    }

    override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        deliver(request.tag)
    }

    /** A capture of the request tagged tag has completed. */
    fun deliver(tag: Any?) {
        // One task per control per capture; e.g. three bound controls mean three executor calls
        // for each completed capture.
        for ((control, executor) in bound) executor.execute { control.onCaptureCompleted(tag) }
    }
}
