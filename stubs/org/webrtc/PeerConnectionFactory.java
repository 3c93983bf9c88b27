// Stand-in for webrtc-sdk's PeerConnectionFactory: makes local streams, video sources and tracks.
package org.webrtc;

public class PeerConnectionFactory {
    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps) {
        // alignTimestamps is ignored here, unlike in the library.
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id, source);
    }
}
