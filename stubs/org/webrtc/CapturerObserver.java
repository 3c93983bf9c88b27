// Stand-in for webrtc-sdk's CapturerObserver: where a video capturer hands its frames.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
