/*
 * Deferred Runnable that, when run, gives a player its file container again.
 */
package pending

import app.player.PlayerController
import com.google.android.gms.internal.auth.d0_2

/** A hand-off parked until the player's surface is ready; kind 1 hands the file container over again. */
class PendingAction(val kind: Int, val player: PlayerController, val container: d0_2) : Runnable {
    override fun run() {
        // Any kind other than 1 makes run do nothing.
        if (kind == 1) PlayerController.attachFileContainer(player, container)
    }
}
