/*
 * Holds the playback state shared by a view, its renderer and its decoder, and either hands a file
 * container to them or tears them down. attachFileContainer starts the work when ready is set;
 * otherwise it parks the hand-off in pendingAction and asks the surface to render. stop clears
 * ready and decoding, flags busy workers to stop themselves, and acts directly on idle ones.
 */
package app.player

import com.google.android.gms.internal.auth.d0_2
import events.EventHandler
import pending.PendingAction
import tasks.TaskRunnable

/**
 * Coordinates the renderer, the decoder and the bound [PlayerView].
 */
class PlayerController(val surface: PlayerView) {

    companion object {
        /**
         * Hands a file container to the renderer and the decoder. If the player
         * is not ready yet, the hand-off is parked as a pending action and the
         * surface is asked to render.
         */
        @JvmStatic fun attachFileContainer(player: PlayerController, fileContainer: d0_2) {
            // Locks on the class object, so hand-offs from every controller are serialized, not
            // only those of one player.
            synchronized(PlayerController::class.java) {
                if (player.ready) {
                    player.decoding = false
                    player.renderer?.let { r ->
                        r.releaseRequested = false
                        r.stopRequested = false
                        r.running = true
                        r.renderLooper.handler?.post(TaskRunnable(2, r, fileContainer))
                    }
                    // A detached controller still posts to the renderer but skips the decoder.
                    if (!player.detached) {
                        player.decoder?.decode(fileContainer)
                    }
                } else {
                    player.pendingAction = PendingAction(1, player, fileContainer)
                    player.surface.requestRender()
                }
            }
        }
    }

    var callback: CallbackForwarder? = null

    var renderer: Renderer? = null
    var decoder: Decoder? = null
    val fileSource = d0_2(this)
    var fps = 0
    var threadPriority = 0
    var retryCount = 0
    var loopCount = 1
    var stopRequested = false
    var ready = false
    var pendingAction: PendingAction? = null
    var decoding = false
    var detached = false

    val eventHandler = EventHandler(this)

    fun stop() {
        ready = false
        decoding = false

        // A running renderer is only flagged and left to stop and release itself, while an idle
        // one gets a RendererTask posted to its looper.
        renderer?.let { r ->
            if (r.running) {
                r.stopRequested = true
                r.releaseRequested = true
            } else {
                val looper = r.renderLooper
                looper.handler?.post(RendererTask(r, 0))
            }
        }

        decoder?.let { d ->
            if (d.busy) {
                d.stopRequested = true
                d.releaseRequested = true
            } else {
                val looper = d.looper
                // An idle decoder's thread is quit and dropped only when its player has
                // stopRequested set; otherwise the thread stays alive.
                if (d.player.stopRequested) {
                    looper.handler?.removeCallbacksAndMessages(null)
                    looper.thread?.quitSafely()
                    looper.thread = null
                }
            }
        }
    }
}
