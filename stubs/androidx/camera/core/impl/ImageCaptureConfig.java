// Stands in for CameraX camera-core's ImageCaptureConfig (its capture-mode option).
package androidx.camera.core.impl;

public final class ImageCaptureConfig {
    public static final Config.Option<Integer> OPTION_IMAGE_CAPTURE_MODE = Config.Option.create("camerax.core.imageCapture.captureMode", int.class, null);
}
