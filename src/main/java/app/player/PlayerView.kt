/*
 * Plays alpha-video animations inside a FrameLayout, driving a PlayerController.
 * onAttachedToWindow restarts whatever pendingContainer holds, and stopPlay clears it so a stopped
 * view stays stopped after reattaching. FrameStats fields are volatile, so threads reading the
 * frame size see the latest values.
 */
package app.player

import android.content.Context
import android.os.Handler
import android.widget.FrameLayout
import com.google.android.gms.internal.auth.d0_2
import listener.PlayerListener

/** Frame size of the animation last configured. */
class FrameStats {
    @Volatile var width = 0
    @Volatile var height = 0
}

/**
 * View that plays alpha-video animations: [startPlay] posts the start on the main thread, events reach
 * [listener] through a [CallbackForwarder]. Detached from the window it stops; attached again it restarts
 * the container it was playing.
 */
class PlayerView(context: Context) : FrameLayout(context) {
    val player = PlayerController(this)
    var listener: PlayerListener? = null
    val statsRecorder = FrameStats()
    var pendingContainer: d0_2? = null
    @Volatile var playing = false
        private set

    private val forwarder by lazy(ViewAction(this, 0))
    private val mainHandler = Suppliers.HANDLER_FACTORY() as Handler

    fun startPlay(container: d0_2) {
        // The callback is set before the start is posted, so it is in place when the start runs on
        // the main thread.
        player.callback = forwarder as CallbackForwarder
        mainHandler.post { TaskRunner(0, this, container)() }
    }

    fun stopPlay() {
        pendingContainer = null
        player.stop()
    }

    fun refreshState() {
        // playing is true only when a renderer exists and reports running.
        playing = player.renderer?.running == true
    }

    /** The view's surface is there once the main thread gets to it. */
    fun requestRender() {
        mainHandler.post { player.eventHandler.onSurfaceReady() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        player.stopRequested = false
        pendingContainer?.let { startPlay(it) }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching stops playback and reports the surface destroyed but keeps pendingContainer,
        // so the next attach restarts it.
        player.stopRequested = true
        player.stop()
        player.eventHandler.onSurfaceDestroyed()
    }
}
