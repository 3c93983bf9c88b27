// Stand-in for webrtc-sdk's AudioTrackSink: receives a track's decoded PCM.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
            int numberOfFrames, long absoluteCaptureTimestampMs);
}
