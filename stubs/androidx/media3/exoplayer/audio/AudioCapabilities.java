// Stand-in for media3's AudioCapabilities: the encodings and channel count an audio output
// (HDMI when plugged) can take, read from the HDMI plug broadcast.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import java.util.Arrays;

public final class AudioCapabilities {
    public static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES =
            new AudioCapabilities(new int[] {AudioFormat.ENCODING_PCM_16BIT}, 2);

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    public AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        Arrays.sort(this.supportedEncodings);
        this.maxChannelCount = maxChannelCount;
    }

    /** From an HDMI plug intent (plugged: its encodings and channels), else the default PCM output. */
    public static AudioCapabilities getCapabilities(Context context, Intent intent, AudioAttributes audioAttributes,
            AudioDeviceInfo routedDevice) {
        // Context, audio attributes and routed device are ignored here; media3 also uses them to
        // query the platform's audio output on newer Android versions, so its result can differ.
        if (intent != null && intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1) {
            int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
            int channels = intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 8);
            if (encodings != null) return new AudioCapabilities(encodings, channels);
        }
        return DEFAULT_AUDIO_CAPABILITIES;
    }

    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(supportedEncodings, encoding) >= 0;
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioCapabilities && Arrays.equals(supportedEncodings, ((AudioCapabilities) o).supportedEncodings)
                && maxChannelCount == ((AudioCapabilities) o).maxChannelCount;
    }

    @Override
    public int hashCode() {
        return maxChannelCount + 31 * Arrays.hashCode(supportedEncodings);
    }
}
