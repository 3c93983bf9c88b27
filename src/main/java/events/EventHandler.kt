/*
 * Tracks the player's surface. ready follows surface ready and destroyed, and a parked
 * pendingAction runs once on the next ready. The action is cleared before it runs, so one it parks
 * waits for the next surface.
 */
package events

import app.player.PlayerController

/** Surface events of a player: once a surface is there, a parked hand-off runs. */
class EventHandler(val player: PlayerController) {
    fun onSurfaceReady() {
        player.ready = true
        val action = player.pendingAction ?: return
        player.pendingAction = null
        action.run()
    }

    fun onSurfaceDestroyed() {
        player.ready = false
    }
}
