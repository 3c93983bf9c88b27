/*
 * Swaps the capturer only while plugin.session is still this same state object; otherwise it
 * returns false. It reattaches the stream sinks, then stops the replaced capturer unless that is
 * null or the new one.
 */
package app.webrtc

import app.camera2.Capturer
import app.camera2.CameraState
import app.camera2.EffectsPlugin
import com.google.android.gms.internal.auth.d0_2

/**
 * The session callback (CameraState.callback: plugin in b, state in c): makes [capturer] the
 * session's stream sink while that session still runs, stopping the one it replaces.
 */
fun d0_2.z(capturer: Capturer?): Boolean {
    val plugin = b as EffectsPlugin
    val state = c as CameraState
    if (plugin.session !== state) return false
    val old = state.capturer
    state.capturer = capturer
    EffectsPlugin.attachStreamSinks(state)
    if (old != null && old !== capturer) old.stop()
    return true
}
