// Stands in for WebRTC's EglThread: a render thread whose release asks its release monitor first. Static
// b() is the library's default monitor (a synthetic lambda), which always lets the thread go.
package org.webrtc;

public class EglThread {
    public interface ReleaseMonitor {
        boolean onRelease(EglThread eglThread);
    }

    private final ReleaseMonitor releaseMonitor;
    private boolean released;

    public EglThread(ReleaseMonitor releaseMonitor) {
        this.releaseMonitor = releaseMonitor;
    }

    public static boolean b(EglThread eglThread) {
        return true;
    }

    public void release() {
        if (releaseMonitor.onRelease(this)) released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
