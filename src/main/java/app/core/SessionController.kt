/*
 * Plain state holder for a capture session's close path: its fields record the session, the open
 * timeout, the running request and the pending output, and release and complete only set flags.
 */
package app.core

import java.util.concurrent.Future

/**
 * A capture session's lifecycle (TaskRunnable type 7): [state] 2 cancels the pending output, 3
 * closes. Without a [session] closing cancels the open [timeout] and releases; with one it ends the
 * running [request] with code 4.
 */
class SessionController {
    var state = 0
    var session: Any? = null
    var timeout: OpenTimeout? = null
    var closeRequested = false
    var request: CaptureRequestState? = null
    var pendingFuture: Future<*>? = null
    var output: Any? = null
    var released = false
    var releasedWithError = false

    /**
     * Records that release happened and whether it came with an error; it frees nothing itself.
     */
    fun release(withError: Boolean) {
        released = true
        releasedWithError = withError
    }

    fun complete(request: CaptureRequestState, code: Int, error: Throwable?) {
        request.finished = true
        request.code = code
        request.error = error
    }

    companion object {
        /** Outputs whose pending result was dropped, in order. */
        @JvmField val notifiedOutputs = java.util.Collections.synchronizedList(ArrayList<Any>())

        @JvmStatic
        fun notifyOutput(output: Any) {
            notifiedOutputs.add(output)
        }
    }
}

class OpenTimeout(var future: Future<*>?) {
    var cancelled = false
}

class CaptureRequestState {
    var finished = false
    var code = 0
    var error: Throwable? = null
}
