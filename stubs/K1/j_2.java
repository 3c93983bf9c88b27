// Stands in for an unidentified minified media library listener (K1.j_2) handed to LoudnessCodecController:
// it keeps the loudness parameters the platform proposes for a codec.
package K1;

import android.media.LoudnessCodecController;
import android.media.MediaCodec;
import android.os.Bundle;

public class j_2 implements LoudnessCodecController.OnLoudnessCodecUpdateListener {
    @Override
    public Bundle onLoudnessCodecUpdate(MediaCodec codec, Bundle parameters) {
        return parameters;
    }
}
