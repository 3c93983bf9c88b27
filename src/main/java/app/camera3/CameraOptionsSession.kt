/*
 * Pushes capture-request options to a camera through a ControlBridge and tracks which camera
 * session they go to. applyOptions writes options into the bridge's shared builder under its
 * options lock, then requests an apply against the session last given to attach. attach rebinds
 * the capture sink, and reset cancels pending operations and unbinds it. Calling applyOptions
 * before any attach applies against a null session.
 */
package app.camera3

import app.camera.CameraSession
import app.camera.CaptureSink
import app.camera.CameraSessionControl
import app.camera.ThreadGuard
import androidx.camera.core.CameraControl
import androidx.camera.core.impl.Config
import com.google.android.exoplayer2.analytics.r_2
import app.concurrent.FutureResult
import app.futures.Futures
import app.dispatch.Dispatch
import app.control.ControlBridge

/** Applies capture-request options through the camera control. */
internal class CameraOptionsSession(
    private val control: ControlBridge,
    private val guard: ThreadGuard,
    private val sink: CaptureSink,
) : CameraSessionControl {

    private var currentSession: CameraSession? = null

    @Suppress("UNCHECKED_CAST")
    fun applyOptions(options: CaptureConfigHolder): FutureResult {
        synchronized(control.optionsLock) {
            // Each option overrides any value the builder already holds for that key, so repeated
            // calls accumulate and later values win.
            for (key in options.listOptions()) {
                control.optionsBuilder.config.insertOption(
                    key as Config.Option<Any>, Config.OptionPriority.ALWAYS_OVERRIDE, options.retrieveOption(key)
                )
            }
        }
        val future = control.applyRequest(currentSession, true)
        return Futures.wrap(Dispatch.dispatch(r_2(9, future, "addCaptureRequestOptions")))
    }

    override fun attach(session: CameraSession?) {
        currentSession = session
        // A null session only clears the stored session and leaves the sink as it was.
        if (session != null) {
            sink.unbind(control)
            sink.bind(control, guard.executor)
            control.applyRequest(session, false)
        }
    }

    override fun reset() {
        synchronized(control.cancelLock) {
            control.pendingApply?.let {
                // Each pending future is cleared before it is failed, so a second reset finds
                // nothing and fails nothing twice.
                control.pendingApply = null
                it.fail(CameraControl.OperationCanceledException(
                    "The camera control has became inactive."))
            }
            control.pendingFocus?.let {
                control.pendingFocus = null
                it.fail(CameraControl.OperationCanceledException(
                    "The camera control has became inactive."))
            }
        }
        sink.unbind(control)
    }
}
