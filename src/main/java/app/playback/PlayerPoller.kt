/*
 * Remembers which window of a player it last polled, reading the player only through
 * PolledPlayer's narrow interface.
 */
package app.playback

import android.os.Handler

/** Polls a player's position on [handler] (TaskRunner2 kind 24); [lastId] is the window polled. */
class PlayerPoller(val handler: Handler, var player: PolledPlayer?) {
    var lastId = -1

    /** Starts over for a new window. */
    fun reset() {
        // With no player the remembered window resets to -1.
        lastId = player?.windowIndex() ?: -1
    }
}

/** What the poller reads from a player; states as Player.STATE_* (2 buffering, 3 ready). */
interface PolledPlayer {
    fun windowIndex(): Int
    fun playbackState(): Int
    fun playWhenReady(): Boolean
}
