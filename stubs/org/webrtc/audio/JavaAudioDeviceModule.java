// Stand-in for webrtc-sdk's JavaAudioDeviceModule: the recorder (public audioInput), microphone mute
// and the error and buffer callback types.
package org.webrtc.audio;

import android.content.Context;
import java.nio.ByteBuffer;

public class JavaAudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    /** Sees each recorded buffer before it goes to the engine; returns the capture time to use. */
    public interface AudioBufferCallback {
        long onBuffer(ByteBuffer buffer, int audioFormat, int channelCount, int sampleRate, int bytesRead,
                long captureTimeNs);
    }

    // Public here so the app's reflective getField("audioInput") finds it.
    public final WebRtcAudioRecord audioInput;

    public JavaAudioDeviceModule(Context context) {
        this(context, 7, null);
    }

    public JavaAudioDeviceModule(Context context, int audioSource, AudioRecordErrorCallback errorCallback) {
        audioInput = new WebRtcAudioRecord(audioSource, errorCallback);
    }

    public void setMicrophoneMute(boolean mute) {
        audioInput.setMicrophoneMute(mute);
    }
}
