package com.weldelix.gravix_cloud.rtc

import org.webrtc.AudioTrackSink

/** An audio track whose PCM can be tapped by sinks. */
interface GxAudioTrack {
  fun id(): String
  fun addSink(sink: AudioTrackSink?)
  fun removeSink(sink: AudioTrackSink)
}
