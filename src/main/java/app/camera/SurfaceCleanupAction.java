package app.camera;

import app.effects.BeautyRenderer;
import app.functions.SlotAction;

/** Detaches the renderer's output when Flutter takes the producer's surface away. */
public final class SurfaceCleanupAction implements SlotAction {
    public final BeautyRenderer camera;
    public final int kind;

    public SurfaceCleanupAction(BeautyRenderer camera, int kind) {
        this.camera = camera;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return camera.setOutputSurface(null, 0, 0);
    }
}
