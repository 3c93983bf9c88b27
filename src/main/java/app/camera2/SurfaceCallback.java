/*
 * Forwards Flutter surface-producer lifecycle events to the GL render thread. When a surface
 * becomes available, a task sets it as the renderer's output at the stored width and height. On
 * cleanup, a cleanup action is queued instead. Both events go through
 * renderThread.callOnRenderThread rather than touching the renderer on the callback's thread.
 */
package app.camera2;

import app.effects.BeautyRenderer;
import app.effects.GlRenderThread;

import app.camera.SurfaceCleanupAction;

import io.flutter.view.TextureRegistry;

public final class SurfaceCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final GlRenderThread renderThread;
    public final BeautyRenderer renderer;
    public final TextureRegistry.SurfaceProducer producer;
    public final int width;
    public final int height;

    public SurfaceCallback(GlRenderThread renderThread, BeautyRenderer renderer,
                    TextureRegistry.SurfaceProducer producer, int width, int height) {
        this.renderThread = renderThread;
        this.renderer = renderer;
        this.producer = producer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onSurfaceAvailable() {
        // The surface itself is fetched when the task runs, not when this callback fires.
        renderThread.callOnRenderThread(
                new SurfaceInitTask(renderer, producer, width, height, 1));
    }

    @Override
    public void onSurfaceCleanup() {
        renderThread.callOnRenderThread(
                new SurfaceCleanupAction(renderer, 2));
    }
}
