// Stand-in for CameraX's CameraUnavailableException: the camera could not be reached.
package androidx.camera.core;

public class CameraUnavailableException extends Exception {
    public CameraUnavailableException(int reason, String message) {
        // The reason is dropped here; CameraX's getReason() returns it.
        super(message);
    }
}
