// Stand-in for webrtc-sdk's ExternalAudioProcessingFactory: only the processing interface that
// WebRTC's audio processing calls on each 10 ms capture frame.
package org.webrtc;

import java.nio.ByteBuffer;

public class ExternalAudioProcessingFactory {
    public interface AudioProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }
}
