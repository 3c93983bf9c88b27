// Stands in for CameraX camera-camera2-pipe-integration's Camera2ImplConfig: camera2 options read from a Config.
package androidx.camera.camera2.pipe.integration.impl;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ReadableConfig;

public class Camera2ImplConfig implements ReadableConfig {
    public static final Config.Option<android.hardware.camera2.CameraCaptureSession.CaptureCallback> SESSION_CAPTURE_CALLBACK_OPTION =
            Config.Option.create("camera2.cameraCaptureSession.captureCallback",
                    android.hardware.camera2.CameraCaptureSession.CaptureCallback.class);

    /** The option that carries one capture-request key; the key itself is the token. */
    public static Config.Option<Object> createCaptureRequestOption(android.hardware.camera2.CaptureRequest.Key<?> key) {
        return Config.Option.create("camera2.captureRequest.option." + key.getName(), Object.class, key);
    }

    private final Config config;

    public Camera2ImplConfig(Config config) {
        this.config = config;
    }

    @Override
    public Config getConfig() {
        return config;
    }
}
