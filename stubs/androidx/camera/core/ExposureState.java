// Stand-in for CameraX's ExposureState: the camera's exposure-compensation range, step and index.
package androidx.camera.core;

import android.util.Range;
import android.util.Rational;

public interface ExposureState {
    int getExposureCompensationIndex();

    Range<Integer> getExposureCompensationRange();

    Rational getExposureCompensationStep();

    boolean isExposureCompensationSupported();
}
