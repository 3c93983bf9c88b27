/*
 * Keeps the latest RouteCapabilities and passes each distinct one to the listener. register must
 * run first: it installs a main-looper device callback and seeds capabilities, which is null until
 * then.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper

/**
 * Watches the audio route and tells the listener whenever the playable capabilities change.
 */
class RouteInfo(
    val context: Context,
    val attributes: AudioAttributes,
    private val listener: (RouteCapabilities) -> Unit,
) {
    // The device playback is routed to; null while the default route is used.
    var device: AudioDeviceInfo? = null
    var capabilities: RouteCapabilities? = null
        private set

    /** Starts watching device changes and returns the current capabilities. */
    fun register(): RouteCapabilities {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.registerAudioDeviceCallback(AudioDeviceListener(this, 0), Handler(Looper.getMainLooper()))
        update(RouteFactory.resolve(context, attributes, device))
        // Cannot be null here: update either stored the resolved value or found it equal to one
        // already stored.
        return capabilities!!
    }

    fun update(next: RouteCapabilities) {
        // Only a real change reaches the listener.
        if (next != capabilities) {
            // Stored before the listener runs, so a listener reading capabilities sees the new
            // value.
            capabilities = next
            listener(next)
        }
    }
}
