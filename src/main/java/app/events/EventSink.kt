/*
 * Thin wrapper over a Flutter method channel: each event becomes an invokeMethod call, and audio
 * device changes arrive through an AudioDeviceListener.
 */
package app.events

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.audio.AudioDeviceListener
import io.flutter.plugin.common.MethodChannel

/** Sends events to Dart as method calls on the plugin's channel. */
class EventSink(private val channel: MethodChannel) {
    fun send(method: String, args: List<Any>) {
        channel.invokeMethod(method, args)
    }

    /** Reports every audio device added or removed from now on. */
    fun listen(audioManager: AudioManager) {
        // Callbacks run on the main looper, the thread Flutter channel calls are made from.
        audioManager.registerAudioDeviceCallback(AudioDeviceListener(this, 2), Handler(Looper.getMainLooper()))
    }
}
