// Stand-in for CameraX's SurfaceRequest.Result (under the name the app's merged classes use): how a
// provided Surface was used, and which one.
package camera.core;

import android.view.Surface;

public final class CaptureResult {
    public static final int RESULT_SURFACE_USED_SUCCESSFULLY = 0;
    /**
     * CameraX defines further codes, such as RESULT_INVALID_SURFACE, not declared here.
     */
    public static final int RESULT_REQUEST_CANCELLED = 1;

    public final int status;
    public final Surface surface;

    public CaptureResult(int status, Surface surface) {
        this.status = status;
        this.surface = surface;
    }
}
