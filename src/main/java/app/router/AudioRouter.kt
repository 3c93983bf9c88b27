/*
 * Holds the AudioManager and the list of present input devices. An AudioDeviceListener, built with
 * this router and kind 1, works on both. start registers that listener with a main-looper Handler,
 * so its device callbacks run on the main thread.
 */
package app.router

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.audio.AudioDeviceListener

/** Turns Bluetooth SCO on while an SCO microphone is present, and off when it is gone. */
class AudioRouter(context: Context) {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // The input devices present now, as the listener tracks them.
    val devices: MutableList<AudioDeviceInfo> = ArrayList()

    fun start() {
        audioManager.registerAudioDeviceCallback(AudioDeviceListener(this, 1), Handler(Looper.getMainLooper()))
    }
}
