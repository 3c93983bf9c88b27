package app.camera2;

import app.effects.BeautyRenderer;
import app.effects.GlRenderThread;

import app.camera.SurfaceCleanupAction;

import io.flutter.view.TextureRegistry;

public final class SurfaceCallback implements TextureRegistry.SurfaceProducer.Callback {
    public final GlRenderThread session;
    public final BeautyRenderer camera;
    public final TextureRegistry.SurfaceProducer producer;
    public final int width;
    public final int height;

    public SurfaceCallback(GlRenderThread session, BeautyRenderer camera,
                    TextureRegistry.SurfaceProducer producer, int width, int height) {
        this.session = session;
        this.camera = camera;
        this.producer = producer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onSurfaceAvailable() {
        // Surface setup and cleanup both go through the render thread, so all renderer output work
        // happens on that one thread.
        session.callOnRenderThread(
                new SurfaceInitTask(camera, producer, width, height, 1));
    }

    @Override
    public void onSurfaceCleanup() {
        // Cleanup is queued after any earlier setup, so it runs in the order the callbacks
        // arrived.
        session.callOnRenderThread(
                new SurfaceCleanupAction(camera, 2));
    }
}
