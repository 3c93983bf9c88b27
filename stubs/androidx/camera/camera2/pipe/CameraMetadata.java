// Stands in for CameraX camera-camera2-pipe's CameraMetadata: the camera's characteristics by key.
package androidx.camera.camera2.pipe;

import android.hardware.camera2.CameraCharacteristics;

public interface CameraMetadata {
    <T> T get(CameraCharacteristics.Key<T> key);
}
