/*
 * Render-thread task that reads the producer's current surface and makes it the renderer's output
 * at width by height. It returns the renderer's boolean result boxed as a Boolean. Both kind
 * branches run the same steps.
 */
package app.camera2;

import app.effects.BeautyRenderer;

import app.functions.SlotAction;

import android.view.Surface;

import io.flutter.view.TextureRegistry;

public final class SurfaceInitTask implements SlotAction {
    public final BeautyRenderer renderer;
    public final TextureRegistry.SurfaceProducer producer;
    public final int width;
    public final int height;
    public final int kind;

    public SurfaceInitTask(BeautyRenderer renderer, TextureRegistry.SurfaceProducer producer,
                    int width, int height, int kind) {
        this.kind = kind;
        this.renderer = renderer;
        this.producer = producer;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object invoke() {
        switch (this.kind) {
            case 0: {
                // w holds the height and is passed as the third argument, so a 1080-by-1920 task
                // calls setOutputSurface(surface, 1080, 1920).
                int w = height;
                // The surface is read when the task runs, so the surface the producer holds at
                // that moment is the one used.
                Surface surface = producer.getSurface();
                return Boolean.valueOf(renderer.setOutputSurface(surface, width, w));
            }
            default: {
                int w = height;
                Surface surface = producer.getSurface();
                return Boolean.valueOf(renderer.setOutputSurface(surface, width, w));
            }
        }
    }
}
