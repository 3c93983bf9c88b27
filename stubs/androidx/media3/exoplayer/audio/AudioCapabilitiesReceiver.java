// Stand-in for media3's AudioCapabilitiesReceiver: keeps the output's current AudioCapabilities and
// tells its listener when they change.
package androidx.media3.exoplayer.audio;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;

public final class AudioCapabilitiesReceiver {
    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Listener listener;
    public AudioAttributes audioAttributes;
    public AudioDeviceInfo routedDevice;
    private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Listener listener) {
        this.listener = listener;
    }

    public AudioCapabilities getAudioCapabilities() {
        return audioCapabilities;
    }

    /**
     * Fed by the host; media3's receiver works out capabilities itself from broadcasts and device
     * callbacks once register() is called.
     */
    public void onNewAudioCapabilities(AudioCapabilities newCapabilities) {
        if (newCapabilities.equals(audioCapabilities)) return;
        audioCapabilities = newCapabilities;
        listener.onAudioCapabilitiesChanged(newCapabilities);
    }
}
