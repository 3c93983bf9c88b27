// Stand-in for webrtc-sdk's JavaAudioDeviceModule: the recorder (private audioInput, as in the stock module), microphone mute,
// the error and buffer callback types, and the link to WebRTC's capture processing.
package org.webrtc.audio;

import android.content.Context;
import java.nio.ByteBuffer;
import org.webrtc.ExternalAudioProcessingFactory;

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

    private final WebRtcAudioRecord audioInput;

    public JavaAudioDeviceModule(Context context) {
        this(context, 7, null);
    }

    public JavaAudioDeviceModule(Context context, int audioSource, AudioRecordErrorCallback errorCallback) {
        audioInput = new WebRtcAudioRecord(context, audioSource, errorCallback);
    }

    /** Where the native engine joins this module to the factory's capture processing, as
     *  PeerConnectionFactory's builder does with both. */
    public void setCapturePostProcessing(ExternalAudioProcessingFactory.AudioProcessing processing) {
        audioInput.capturePostProcessing = processing;
    }

    public void setMicrophoneMute(boolean mute) {
        audioInput.setMicrophoneMute(mute);
    }
}
