// Stands in for CameraX camera-core's CameraCapturePipeline: the steps run before and after a still capture.
package androidx.camera.core.imagecapture;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraCapturePipeline {
    ListenableFuture<Void> invokePreCapture();

    ListenableFuture<Void> invokePostCapture();
}
