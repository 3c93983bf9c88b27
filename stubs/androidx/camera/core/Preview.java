// Stand-in for CameraX's Preview use case: streams camera frames into a Surface the app provides.
package androidx.camera.core;

import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;

public final class Preview extends UseCase {
    private final Config config;
    private volatile SurfaceProvider surfaceProvider;

    Preview(Config config) {
        this.config = config;
    }

    public Config getCurrentConfig() {
        return config;
    }

    /**
     * Only stores the provider; CameraX's one-argument setSurfaceProvider also runs the provider's
     * callbacks on the main thread.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public static final class Builder {
        private final MutableOptionsBundle mutableConfig = MutableOptionsBundle.create();

        public MutableConfig getMutableConfig() {
            return mutableConfig;
        }

        public Preview build() {
            return new Preview(OptionsBundle.from(mutableConfig));
        }
    }
}
