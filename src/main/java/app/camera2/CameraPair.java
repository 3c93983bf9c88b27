package app.camera2;

import app.effects.BeautyRenderer;
import app.effects.GlRenderThread;

/**
 * Pairs an effects renderer with the render thread it is used on.
 */
public final class CameraPair {
    public final BeautyRenderer camera;
    public final GlRenderThread session;

    /**
     * Both references are stored exactly as given, with no null checks.
     */
    public CameraPair(BeautyRenderer camera, GlRenderThread session) {
        this.camera = camera;
        this.session = session;
    }
}
