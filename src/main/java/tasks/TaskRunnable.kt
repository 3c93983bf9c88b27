/*
 * Runs player work by kind. Kind 1 reads the container's config at the player's fps, stores it on
 * the renderer, lets the owner accept or refuse it, and then attaches the container. Kind 2
 * renders the container's frames. Casts fail with ClassCastException if target or container has
 * the wrong type for the kind.
 */
package tasks

import app.player.PlayerController
import app.player.Renderer
import com.google.android.gms.internal.auth.d0_2

/**
 * Player work run on the render thread: kind 1 reads the container's config and hands the container on
 * (player, container); kind 2 plays the frames (renderer, container).
 */
class TaskRunnable(val kind: Int, val target: Any, val container: Any) : Runnable {
    override fun run() {
        // Every kind other than 1 takes the render branch.
        when (kind) {
            1 -> {
                val player = target as PlayerController
                val fileContainer = container as d0_2
                val config = Renderer.readConfig(fileContainer, player.fps)
                // When config is null, decoding stops and 10005 is reported; with no renderer, the
                // report is skipped.
                if (config == null) {
                    player.decoding = false
                    player.renderer?.reportError(10005, "0x5 parse config fail")
                    return
                }
                // The config is stored before onConfigure, so the renderer already has it even if
                // the owner refuses.
                player.renderer?.config = config
                // The owner may refuse the animation once it knows its size.
                if (player.callback?.onConfigure(config) == false) {
                    player.decoding = false
                    player.renderer?.reportError(10006, "0x6 config refused")
                    return
                }
                // The container is attached only after the config has been read and accepted.
                PlayerController.attachFileContainer(player, fileContainer)
            }
            else -> (target as Renderer).render(container as d0_2)
        }
    }
}
