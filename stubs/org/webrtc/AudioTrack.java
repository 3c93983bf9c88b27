// Stand-in for webrtc-sdk's AudioTrack: an id and the sinks its PCM is delivered to.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack {
    private final String id;
    private final CopyOnWriteArrayList<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();

    public AudioTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public void addSink(AudioTrackSink sink) {
        if (sink != null && !sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    /** Where the native engine hands the track's decoded PCM to its sinks. */
    public void deliver(ByteBuffer data, int bitsPerSample, int sampleRate, int channels, int frames,
            long timestampMs) {
        for (AudioTrackSink s : sinks) s.onData(data, bitsPerSample, sampleRate, channels, frames, timestampMs);
    }
}
