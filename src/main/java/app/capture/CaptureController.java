/*
 * Holds one volatile flag, so a toggle made on one thread is seen by the threads that read
 * isEnabled.
 */
package app.capture;

/** Capture on/off switch; per-frame tracking timings are collected only while it is on. */
public final class CaptureController {
    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
