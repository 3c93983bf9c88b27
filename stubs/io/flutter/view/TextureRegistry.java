// Stand-in for the Flutter embedding's TextureRegistry.
package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    SurfaceTextureEntry createSurfaceTexture();

    interface TextureEntry {
        long id();

        void release();
    }

    interface SurfaceTextureEntry extends TextureEntry {
        SurfaceTexture surfaceTexture();
    }

    interface SurfaceProducer extends TextureEntry {
        void setSize(int width, int height);

        int getWidth();

        int getHeight();

        Surface getSurface();

        void setCallback(Callback callback);

        interface Callback {
            default void onSurfaceAvailable() {
            }

            default void onSurfaceCleanup() {
            }
        }
    }
}
