/*
 * Wraps a started streaming AudioTrack that plays 16-bit PCM locally. create builds and starts the
 * track, or returns null on any exception; write feeds it samples without waiting; release tears
 * it down.
 */
package com.weldelix.gravix_cloud.music

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack

/** Local playback sink for monitoring music: a streaming 16-bit PCM AudioTrack,
 *  playing either as media or as voice communication, fed with non-blocking
 *  writes. */
class MonitorPlayer private constructor(private val track: AudioTrack) {

    fun write(music: ShortArray, samples: Int) {
        // With WRITE_NON_BLOCKING, a full buffer makes the call take only what fits, so the caller
        // never stalls; samples counts shorts across all channels.
        track.write(music, 0, samples, AudioTrack.WRITE_NON_BLOCKING)
    }

    fun release(): Result<Unit> = runCatching {
        // Pause comes before flush so that queued data is discarded, and any exception is returned
        // in the Result instead of being thrown.
        track.pause()
        track.flush()
        track.stop()
        track.release()
    }

    companion object {
        fun create(sampleRate: Int, channels: Int, mediaUsage: Boolean): MonitorPlayer? {
            // Two or more channels give stereo; one, zero or a negative count give mono.
            val mask = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
            return try {
                val minBuf = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
                // Media playback of music, or voice-communication playback of speech.
                val attrs = if (mediaUsage) AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                else AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                // The buffer is four times the minimum, so a 3840-byte minimum becomes 15360
                // bytes, which leaves room for the non-blocking writes.
                val t = AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRate)
                        .setChannelMask(mask)
                        .build())
                    .setBufferSizeInBytes(minBuf * 4)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
                t.play()
                MonitorPlayer(t)
            } catch (e: Exception) {
                e.toString(); null
            }
        }
    }
}
