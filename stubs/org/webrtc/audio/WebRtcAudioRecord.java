// Stand-in for webrtc-sdk's WebRtcAudioRecord: records 10 ms 16-bit buffers from an AudioRecord on
// its own thread. Field and method names are the library's, since the app reaches them by reflection.
package org.webrtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebRtcAudioRecord {
    private final int audioSource;
    private final Object audioRecordStateLock = new Object();
    private volatile Thread audioThread;
    private int sampleRate;
    private int channelCount;
    private final AtomicBoolean clientCalledStartRecording = new AtomicBoolean(false);
    private final AtomicBoolean nativeCalledStartRecording = new AtomicBoolean(false);
    private AudioRecord audioRecord;
    private final JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback;
    private JavaAudioDeviceModule.AudioBufferCallback audioBufferCallback;
    private ByteBuffer byteBuffer;
    private volatile boolean microphoneMute;

    WebRtcAudioRecord(int audioSource, JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback) {
        this.audioSource = audioSource;
        this.errorCallback = errorCallback;
    }

    void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    // Entry points the native engine calls.
    int initRecording(int sampleRate, int channels) {
        synchronized (audioRecordStateLock) {
            return initRecordingImpl(sampleRate, channels, false);
        }
    }

    boolean startRecording() {
        nativeCalledStartRecording.set(true);
        synchronized (audioRecordStateLock) {
            return startRecordingImpl();
        }
    }

    boolean stopRecording() {
        nativeCalledStartRecording.set(false);
        clientCalledStartRecording.set(false);
        synchronized (audioRecordStateLock) {
            return stopRecordingIfNeededImpl();
        }
    }

    private int initRecordingImpl(int sampleRate, int channels, boolean restart) {
        this.sampleRate = sampleRate;
        this.channelCount = channels;
        int framesPerBuffer = sampleRate / 100;
        byteBuffer = ByteBuffer.allocateDirect(channels * 2 * framesPerBuffer);
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(2 * minBuffer, byteBuffer.capacity()));
        } catch (RuntimeException e) {
            reportInitError("AudioRecord ctor error: " + e.getMessage());
            return -1;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            reportInitError("Creation or initialization of audio recorder failed.");
            audioRecord.release();
            audioRecord = null;
            return -1;
        }
        return framesPerBuffer;
    }

    private boolean startRecordingImpl() {
        if (audioRecord == null) return false;
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            reportStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION,
                    "AudioRecord.startRecording failed: " + e.getMessage());
            return false;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            reportStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH,
                    "AudioRecord.startRecording failed - incorrect state: " + audioRecord.getRecordingState());
            return false;
        }
        final AudioRecord record = audioRecord;
        final ByteBuffer buffer = byteBuffer;
        audioThread = new Thread(() -> readLoop(record, buffer), "AudioRecordJavaThread");
        audioThread.start();
        return true;
    }

    private boolean stopRecordingIfNeededImpl() {
        // A start requested by either side keeps the recorder running.
        if (clientCalledStartRecording.get() || nativeCalledStartRecording.get()) return false;
        Thread t = audioThread;
        audioThread = null;
        if (t != null) {
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
            }
            audioRecord.release();
            audioRecord = null;
        }
        return true;
    }

    private void readLoop(AudioRecord record, ByteBuffer buffer) {
        byte[] empty = new byte[buffer.capacity()];
        while (audioThread == Thread.currentThread()) {
            int n = record.read(buffer, buffer.capacity());
            if (n < 0) {
                if (errorCallback != null) errorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + n);
                return;
            }
            if (n == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // A muted microphone records silence.
            if (microphoneMute) {
                buffer.clear();
                buffer.put(empty);
            }
            JavaAudioDeviceModule.AudioBufferCallback cb = audioBufferCallback;
            if (cb != null) {
                cb.onBuffer(buffer, AudioFormat.ENCODING_PCM_16BIT, channelCount, sampleRate, n, System.nanoTime());
            }
            buffer.clear();
        }
    }

    private void reportInitError(String message) {
        if (errorCallback != null) errorCallback.onWebRtcAudioRecordInitError(message);
    }

    private void reportStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode code, String message) {
        if (errorCallback != null) errorCallback.onWebRtcAudioRecordStartError(code, message);
    }
}
