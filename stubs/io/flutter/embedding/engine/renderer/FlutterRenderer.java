// Stand-in for the Flutter engine's renderer as a TextureRegistry: each entry is a SurfaceTexture
// with its Surface, as the engine would hand out.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;
import java.util.concurrent.atomic.AtomicLong;

public final class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();

    @Override
    public SurfaceProducer createSurfaceProducer() {
        return new Producer(nextId.getAndIncrement());
    }

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextId.getAndIncrement();
        // Made on texture name 0 and never registered with an engine, unlike Flutter, which
        // registers the texture so Dart can draw it.
        SurfaceTexture texture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            @Override
            public SurfaceTexture surfaceTexture() {
                return texture;
            }

            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {
                texture.release();
            }
        };
    }

    private static final class Producer implements SurfaceProducer {
        private final long id;
        private final SurfaceTexture texture = new SurfaceTexture(0);
        private Surface surface;
        private int width = 1;
        private int height = 1;
        private Callback callback;

        Producer(long id) {
            this.id = id;
        }

        @Override
        public long id() {
            return id;
        }

        @Override
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            texture.setDefaultBufferSize(width, height);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) surface = new Surface(texture);
            return surface;
        }

        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public synchronized void release() {
            if (callback != null) callback.onSurfaceCleanup();
            if (surface != null) surface.release();
            texture.release();
        }
    }
}
