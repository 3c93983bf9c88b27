// Stand-in for CameraX's CameraInfo: what a bound camera reports.
package androidx.camera.core;

public interface CameraInfo {
    ExposureState getExposureState();

    int getLensFacing();

    int getSensorRotationDegrees();
}
