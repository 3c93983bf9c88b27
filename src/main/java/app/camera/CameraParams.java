/*
 * Static factories wrapping Android constructors: an OutputConfiguration from an id and size, and
 * a SessionConfiguration from an id and a list of entries, each passed through unchanged. The
 * third builds a LoudnessCodecController whose listener callbacks run inline on the direct
 * executor.
 */
package app.camera;

import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.LoudnessCodecController;
import android.util.Size;

import java.util.List;

public abstract class CameraParams {
    public static OutputConfiguration outputConfig(int id, Size size) {
        return new OutputConfiguration(id, size);
    }
    public static SessionConfiguration sessionConfig(int id, List entries) {
        return new SessionConfiguration(id, entries);
    }
    /**
     * The second argument is always the direct executor; only id and listener vary.
     */
    public static LoudnessCodecController loudnessController(int id, K1.j_2 listener) {
        return LoudnessCodecController.create(id, androidx.concurrent.futures.DirectExecutor.INSTANCE, listener);
    }
}
