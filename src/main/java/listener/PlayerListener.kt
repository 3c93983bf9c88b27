/*
 * Callbacks an animation player reports through while decoding and playing frames.
 */
package listener

import app.player.PlayerConfig

/** What an animation view tells its owner while playing. */
interface PlayerListener {
    fun onStart()
    fun onStop()
    fun onError(errorType: Int, errorMsg: String)
    fun onComplete()
    fun onFrame(frameIndex: Int, descriptor: PlayerConfig)
    /**
     * TaskRunnable stops decoding and reports error 10006 when this returns false.
     */
    fun onConfigure(descriptor: PlayerConfig): Boolean
}
