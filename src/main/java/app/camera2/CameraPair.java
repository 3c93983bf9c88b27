package app.camera2;

import app.effects.BeautyRenderer;
import app.effects.GlRenderThread;

/**
 * Pairs an effects renderer with the render thread it is used on.
 */
public final class CameraPair {
    public final BeautyRenderer renderer;
    public final GlRenderThread renderThread;

    /**
     * Both references are stored exactly as given, with no null checks.
     */
    public CameraPair(BeautyRenderer renderer, GlRenderThread renderThread) {
        this.renderer = renderer;
        this.renderThread = renderThread;
    }
}
