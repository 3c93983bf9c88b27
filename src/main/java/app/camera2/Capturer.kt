/*
 * Declares the sink interface the session streams frames into, with frame counts and per-name
 * fence-timeout tallies, plus two aliases naming one bridge class.
 */
package app.camera2

/** A sink the session's rendered frames are streamed into. */
interface Capturer {
    fun getName(): String
    fun getCapturedFrames(): Int
    fun getFenceTimeouts(): Map<String, Int>
    fun stop()
}

// The capturer the WebRTC bridge implements.
typealias FrameSource = app.video.FrameCapturer
typealias FrameCapturer = app.video.FrameCapturer
