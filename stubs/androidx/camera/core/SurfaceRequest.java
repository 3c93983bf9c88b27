// Stand-in for CameraX's SurfaceRequest: the camera asks for a Surface to draw preview frames into,
// and tells the provider when it is done with it.
package androidx.camera.core;

import android.util.Size;
import android.view.Surface;
import camera.core.CaptureResult;
import java.util.concurrent.Executor;
import util.function.ResultAcceptor;

public final class SurfaceRequest {
    private final Size resolution;
    private Surface surface;
    private Executor resultExecutor;
    private ResultAcceptor resultListener;
    private boolean finished;

    public SurfaceRequest(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }

    public synchronized void provideSurface(Surface surface, Executor executor, ResultAcceptor resultListener) {
        if (this.surface != null || finished) {
            // A second Surface, or one after the request ended, is handed straight back.
            executor.execute(() -> resultListener.accept(new CaptureResult(CaptureResult.RESULT_REQUEST_CANCELLED, surface)));
            return;
        }
        this.surface = surface;
        this.resultExecutor = executor;
        this.resultListener = resultListener;
    }

    /** The Surface frames go to, or null before the provider answered. */
    public synchronized Surface getProvidedSurface() {
        return finished ? null : surface;
    }

    /** The camera is done with the Surface: the provider may release it. */
    public synchronized void finish() {
        if (finished) return;
        finished = true;
        if (surface != null) {
            Surface s = surface;
            ResultAcceptor l = resultListener;
            resultExecutor.execute(() -> l.accept(new CaptureResult(CaptureResult.RESULT_SURFACE_USED_SUCCESSFULLY, s)));
        }
    }
}
