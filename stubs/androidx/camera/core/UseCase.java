// Stands in for CameraX camera-core's UseCase: a camera output with the session config attached to it.
package androidx.camera.core;

import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.SessionConfig;

public abstract class UseCase {
    private SessionConfig attachedSessionConfig = new SessionConfig(new CaptureConfig(CaptureConfig.FRAME_RATE_RANGE_UNSPECIFIED));

    public SessionConfig getSessionConfig() {
        return attachedSessionConfig;
    }

    protected void updateSessionConfig(SessionConfig sessionConfig) {
        attachedSessionConfig = sessionConfig;
    }
}
