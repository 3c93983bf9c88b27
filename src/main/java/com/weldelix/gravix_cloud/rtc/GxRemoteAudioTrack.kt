/*
 * Wraps a received AudioTrack as a GxAudioTrack, forwarding the id and sink attach and detach to
 * it.
 */
package com.weldelix.gravix_cloud.rtc

import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink

/**
 * 受信リモート音声トラック (ID + sink 結線を AudioTrack 越しに委譲)。
 */
internal class GxRemoteAudioTrack(audioTrack: AudioTrack) : GxAudioTrack {

    /**
     * Held as nullable; when it is null the sink methods do nothing and id returns an empty
     * string.
     */
    private var audioTrack: AudioTrack? = audioTrack

    override fun id(): String = audioTrack?.id() ?: ""

    override fun addSink(sink: AudioTrackSink?) {
        audioTrack?.addSink(sink)
    }

    override fun removeSink(sink: AudioTrackSink) {
        audioTrack?.removeSink(sink)
    }
}
