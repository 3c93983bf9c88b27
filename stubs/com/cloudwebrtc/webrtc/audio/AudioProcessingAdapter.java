// Stand-in for flutter_webrtc's AudioProcessingAdapter: fans each 10 ms capture frame out to the
// registered external processors. Like the library, addProcessor does not call initialize.
package com.cloudwebrtc.webrtc.audio;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.webrtc.ExternalAudioProcessingFactory;

public class AudioProcessingAdapter implements ExternalAudioProcessingFactory.AudioProcessing {
    public interface ExternalAudioFrameProcessing {
        void initialize(int sampleRateHz, int numChannels);

        void reset(int newRate);

        void process(int numBands, int numFrames, ByteBuffer buffer);
    }

    private final List<ExternalAudioFrameProcessing> processors = new ArrayList<>();

    public synchronized void addProcessor(ExternalAudioFrameProcessing processor) {
        processors.add(processor);
    }

    public synchronized void removeProcessor(ExternalAudioFrameProcessing processor) {
        processors.remove(processor);
    }

    public synchronized void initialize(int sampleRateHz, int numChannels) {
        for (ExternalAudioFrameProcessing p : processors) p.initialize(sampleRateHz, numChannels);
    }

    public synchronized void reset(int newRate) {
        for (ExternalAudioFrameProcessing p : processors) p.reset(newRate);
    }

    public synchronized void process(int numBands, int numFrames, ByteBuffer buffer) {
        for (ExternalAudioFrameProcessing p : processors) p.process(numBands, numFrames, buffer);
    }
}
