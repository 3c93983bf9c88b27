/*
 * Turns the options collected in optionsBuilder into one tagged request for the CameraSession and
 * reports completion through futures. applyRequest snapshots the options under optionsLock, takes
 * the next tag under cancelLock and sends the map. onCaptureCompleted, fed the tags of completed
 * captures, resolves the single pending tracked apply.
 */
package app.control

import androidx.camera.core.CameraControl
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.concurrent.futures.CallbackToFutureAdapter
import app.camera.CameraSession
import app.camera.ParameterType
import com.google.common.util.concurrent.ListenableFuture

/**
 * Camera2 capture-request options set through the camera control, sent to the current session
 * as one request tagged with a number; a tracked send completes when a capture of that request
 * (or a later one) completes.
 */
class ControlBridge {
    val optionsLock = Any()
    val cancelLock = Any()
    val optionsBuilder = OptionsBuilder()
    var pendingApply: PendingOp? = null
    var pendingFocus: PendingOp? = null
    private var lastTag = 0

    class OptionsBuilder {
        val config: MutableOptionsBundle = MutableOptionsBundle.create()
    }

    class PendingOp(val tag: Int, private val completer: CallbackToFutureAdapter.Completer<Void?>) {
        fun fail(e: Exception) = completer.setException(e)

        fun complete() = completer.set(null)
    }

    fun applyRequest(session: CameraSession?, track: Boolean): ListenableFuture<Void?> = CallbackToFutureAdapter.getFuture { completer ->
        if (session == null) {
            completer.setException(CameraControl.OperationCanceledException("Camera is not active."))
            // The returned string is the future's debug label, which CallbackToFutureAdapter
            // expects from a resolver.
            return@getFuture "applyRequest"
        }
        val request = HashMap<Any?, Any?>()
        synchronized(optionsLock) {
            val config = optionsBuilder.config
            for (key in config.listOptions()) request[key.id] = config.retrieveOption(key)
        }
        // Tags start at 1 and rise by one per send, so a larger tag means a later request.
        val tag = synchronized(cancelLock) { ++lastTag }
        request[TAG] = tag
        session.applyRequest(request, ParameterType.DEFAULT, Config.OptionPriority.ALWAYS_OVERRIDE)
        if (track) {
            synchronized(cancelLock) {
                // A newer request carries every option of the one still waiting, so that one is done too.
                pendingApply?.complete()
                pendingApply = PendingOp(tag, completer)
            }
        } else {
            // An untracked send resolves at once, as soon as the request has been handed to the
            // session.
            completer.set(null)
        }
        "applyRequest"
    }

    /** A capture of the request tagged tag completed: a pending apply it covers is done. */
    fun onCaptureCompleted(tag: Any?) {
        // Tags that are not Int are ignored.
        if (tag !is Int) return
        synchronized(cancelLock) {
            val pending = pendingApply ?: return
            // Example: with pending tag 5, a capture tagged 4 is ignored, while a capture tagged 5
            // or 6 completes it.
            if (tag >= pending.tag) {
                pendingApply = null
                pending.complete()
            }
        }
    }

    companion object {
        // The request entry the tag travels under.
        const val TAG = "android.request.tag"
    }
}
