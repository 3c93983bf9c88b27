// Stands in for CameraX camera-camera2-pipe's Lock3ABehavior: when a 3A lock starts relative to a new scan.
package androidx.camera.camera2.pipe;

public enum Lock3ABehavior {
    IMMEDIATE,
    AFTER_CURRENT_SCAN,
    AFTER_NEW_SCAN
}
