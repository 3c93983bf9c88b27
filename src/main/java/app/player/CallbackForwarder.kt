/*
 * Relays each player event to the listener of the view reached through the owning ViewAction,
 * doing view-side work first. Start and stop refresh the view state before notifying, and
 * configure records the frame size in the stats recorder. Events are dropped silently when the
 * view has no listener.
 */
package app.player

import listener.PlayerListener

/**
 * Forwards player callbacks to the listener of the owning view.
 */
class CallbackForwarder(
    val owner: ViewAction,
) : PlayerListener {

    override fun onStart() {
        val view = owner.view
        view.refreshState()
        view.listener?.onStart()
    }

    override fun onStop() {
        val view = owner.view
        view.refreshState()
        view.listener?.onStop()
    }

    override fun onError(errorType: Int, errorMsg: String) {
        owner.view.listener?.onError(errorType, errorMsg)
    }

    override fun onComplete() {
        owner.view.listener?.onComplete()
    }

    override fun onFrame(frameIndex: Int, descriptor: PlayerConfig) {
        owner.view.listener?.onFrame(frameIndex, descriptor)
    }

    override fun onConfigure(descriptor: PlayerConfig): Boolean {
        val view = owner.view
        view.statsRecorder.apply {
            width = descriptor.w
            height = descriptor.h
        }
        // With no listener set, the configuration is accepted by returning true.
        return view.listener?.onConfigure(descriptor) ?: true
    }
}
