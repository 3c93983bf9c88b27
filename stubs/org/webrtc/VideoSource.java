// Stand-in for webrtc-sdk's VideoSource: the observer a capturer feeds. It keeps what arrived (frame
// count, last size and timestamp, capturing state) where the track's consumers can read it.
package org.webrtc;

public class VideoSource {
    private final boolean isScreencast;
    private volatile boolean capturing;
    private volatile int frameCount;
    private volatile int lastWidth;
    private volatile int lastHeight;
    private volatile long lastTimestampNs;
    private volatile String lastBufferType;
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            capturing = success;
        }

        @Override
        public void onCapturerStopped() {
            capturing = false;
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            // A disposed source takes no more frames.
            if (disposed) return;
            // Frames are only recorded here, not passed on; the library's observer adapts each
            // frame and hands it to its native track source.
            VideoFrame.Buffer b = frame.getBuffer();
            lastWidth = frame.getRotatedWidth();
            lastHeight = frame.getRotatedHeight();
            lastTimestampNs = frame.getTimestampNs();
            lastBufferType = b instanceof VideoFrame.TextureBuffer ? "texture" : "i420";
            frameCount++;
        }
    };

    public VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() { return capturerObserver; }

    public boolean isScreencast() { return isScreencast; }

    public boolean isCapturing() { return capturing; }

    public void dispose() { disposed = true; }

    public int getFrameCount() { return frameCount; }

    public int getLastWidth() { return lastWidth; }

    public int getLastHeight() { return lastHeight; }

    public long getLastTimestampNs() { return lastTimestampNs; }

    public String getLastBufferType() { return lastBufferType; }
}
