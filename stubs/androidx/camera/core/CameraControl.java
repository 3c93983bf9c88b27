// Stand-in for CameraX's CameraControl: settings changed on a bound camera.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    /** Fails with IllegalArgumentException outside the range of ExposureState. */
    ListenableFuture<Integer> setExposureCompensationIndex(int value);

    final class OperationCanceledException extends Exception {
        public OperationCanceledException(String message) {
            super(message);
        }
    }
}
