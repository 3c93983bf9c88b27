/*
 * Callback contract for player events; configure returns a Boolean, and onBuffering may receive no
 * config.
 */
package app.player

/** Playback events as the app's Flutter side hears them. */
interface PlayerListener {
    fun configure(config: PlayerConfig): Boolean
    fun onError(errorType: Int, errorMsg: String?)
    fun onBuffering(bufferingMode: Int, appPlayerConfig: PlayerConfig?)
    fun onPlay()
    fun onPause()
    fun onComplete()
}
