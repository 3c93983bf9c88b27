// Stand-in for webrtc-sdk's VideoTrack: an id over a VideoSource.
package org.webrtc;

public class VideoTrack {
    private final String id;
    private final VideoSource source;
    private volatile boolean disposed;

    public VideoTrack(String id, VideoSource source) {
        this.id = id;
        this.source = source;
    }

    public String id() { return id; }

    public VideoSource getSource() { return source; }

    /**
     * Sets a flag; the library frees native state.
     */
    public void dispose() { disposed = true; }

    public boolean isDisposed() { return disposed; }
}
