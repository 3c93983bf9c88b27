// Stands in for WebRTC's EglBase: an EGL environment whose context can be shared.
package org.webrtc;

public interface EglBase {
    interface Context {
    }
}
