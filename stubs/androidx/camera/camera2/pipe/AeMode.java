// Stands in for CameraX camera-camera2-pipe's AeMode: a CONTROL_AE_MODE value.
package androidx.camera.camera2.pipe;

public final class AeMode {
    public final int value;

    public AeMode(int value) {
        this.value = value;
    }
}
