/*
 * Turns audio output devices into the RouteCapabilities that RouteInfo compares with its last
 * value. Encodings start from 16-bit PCM and channels from 2, so both only grow as devices are
 * merged.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager

/** What the current audio route can play: encodings and the most channels. */
data class RouteCapabilities(val encodings: Set<Int>, val maxChannelCount: Int)

object RouteFactory {
    /**
     * Reads the capabilities of the routed device, or of every output when none is routed; a
     * device that reports nothing counts as plain 16-bit stereo PCM.
     */
    fun resolve(context: Context, attributes: AudioAttributes, device: AudioDeviceInfo?): RouteCapabilities {
        val devices = if (device != null) listOf(device)
            else (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
        val encodings = sortedSetOf(AudioFormat.ENCODING_PCM_16BIT)
        var channels = 2
        for (d in devices) {
            d.encodings.forEach { encodings.add(it) }
            // maxOrNull is null when a device lists no channel counts, which leaves the running
            // maximum as it was; e.g. counts [1, 2] and [6] give 6.
            d.channelCounts.maxOrNull()?.let { channels = maxOf(channels, it) }
        }
        return RouteCapabilities(encodings, channels)
    }
}
