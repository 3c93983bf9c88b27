// Stands in for CameraX camera-camera2-pipe-integration's StreamConfigurationMapCompat over the framework map.
package androidx.camera.camera2.pipe.integration.compat;

import android.hardware.camera2.params.StreamConfigurationMap;

public final class StreamConfigurationMapCompat {
    private final StreamConfigurationMap map;

    public StreamConfigurationMapCompat(StreamConfigurationMap map) {
        this.map = map;
    }

    public StreamConfigurationMap toStreamConfigurationMap() {
        return map;
    }
}
