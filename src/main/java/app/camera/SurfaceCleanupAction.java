/*
 * When invoked, hands the renderer a null surface with zero width and height, and returns whatever
 * setOutputSurface returns.
 */
package app.camera;

import app.effects.BeautyRenderer;
import app.functions.SlotAction;

/** Detaches the renderer's output when Flutter takes the producer's surface away. */
public final class SurfaceCleanupAction implements SlotAction {
    public final BeautyRenderer renderer;
    public final int kind;

    public SurfaceCleanupAction(BeautyRenderer renderer, int kind) {
        this.renderer = renderer;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return renderer.setOutputSurface(null, 0, 0);
    }
}
