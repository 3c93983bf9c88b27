// Stand-in for webrtc-sdk's WebRtcAudioRecord: records 10 ms 16-bit buffers from an AudioRecord on
// its own thread and hands them to WebRTC's capture processing. Field and method names are the
// library's, since the app reaches them by reflection.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import org.webrtc.ExternalAudioProcessingFactory;

public class WebRtcAudioRecord {
    private final Context context;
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
    // WebRTC's capture post-processing, which the native engine runs on each recorded buffer.
    volatile ExternalAudioProcessingFactory.AudioProcessing capturePostProcessing;

    WebRtcAudioRecord(Context context, int audioSource, JavaAudioDeviceModule.AudioRecordErrorCallback errorCallback) {
        this.context = context;
        this.audioSource = audioSource;
        this.errorCallback = errorCallback;
    }

    void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    // Entry points the native engine calls; public so the flutter_webrtc stand-in can play it.
    public int initRecording(int sampleRate, int channels) {
        synchronized (audioRecordStateLock) {
            return initRecordingImpl(sampleRate, channels, false);
        }
    }

    public boolean startRecording() {
        nativeCalledStartRecording.set(true);
        synchronized (audioRecordStateLock) {
            return startRecordingImpl();
        }
    }

    public boolean stopRecording() {
        nativeCalledStartRecording.set(false);
        clientCalledStartRecording.set(false);
        synchronized (audioRecordStateLock) {
            return stopRecordingIfNeededImpl();
        }
    }

    private int initRecordingImpl(int sampleRate, int channels, boolean restart) {
        // Nothing guards against a second call here, so an existing recorder is replaced; the
        // library's initRecording reports an init error and returns -1 while a recorder still
        // exists.
        this.sampleRate = sampleRate;
        this.channelCount = channels;
        int framesPerBuffer = sampleRate / 100;
        byteBuffer = ByteBuffer.allocateDirect(channels * 2 * framesPerBuffer);
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // On a device the audio server gives the recorder its session; the host gives none, so
            // the session comes from AudioManager, for effects to attach to.
            audioRecord = new AudioRecord.Builder().setAudioSource(audioSource)
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate).setChannelMask(channelConfig).build())
                    .setBufferSizeInBytes(Math.max(2 * minBuffer, byteBuffer.capacity()))
                    .setSessionId(context.getSystemService(AudioManager.class).generateAudioSessionId())
                    .build();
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
        // WebRTC's audio processing downmixes the capture to mono.
        ExternalAudioProcessingFactory.AudioProcessing post = capturePostProcessing;
        // The library's recorder runs no capture processing in Java; this stub initializes it here
        // and feeds it from the read thread.
        if (post != null) post.initialize(sampleRate, 1);
        final ByteBuffer frame = ByteBuffer.allocateDirect(sampleRate / 100 * 4).order(ByteOrder.nativeOrder());
        audioThread = new Thread(() -> readLoop(record, buffer, frame), "AudioRecordJavaThread");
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

    private void readLoop(AudioRecord record, ByteBuffer buffer, ByteBuffer frame) {
        byte[] empty = new byte[buffer.capacity()];
        long due = System.nanoTime();
        while (audioThread == Thread.currentThread()) {
            int n = record.read(buffer, buffer.capacity());
            // Any negative result ends the loop and reports an error here; the library's loop
            // stops only on ERROR_INVALID_OPERATION and otherwise just logs the read.
            if (n < 0) {
                if (errorCallback != null) errorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + n);
                return;
            }
            // A zero read sleeps and retries, and a short read is still processed below; the
            // library hands the engine only reads that fill the whole buffer and logs the rest.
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
            postProcess(buffer, n, frame);
            buffer.clear();
            // A microphone gives 10 ms every 10 ms; the host's AudioRecord answers at once.
            due = Math.max(due + 10_000_000L, System.nanoTime() - 10_000_000L);
            long wait = due - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The buffer as WebRTC's processing sees it: mono floats at 16-bit scale, in native order. */
    private void postProcess(ByteBuffer pcm, int bytes, ByteBuffer frame) {
        // Where the library hands the recorded bytes to native code, this downmixes them to mono
        // floats and calls the processing on the read thread itself.
        ExternalAudioProcessingFactory.AudioProcessing post = capturePostProcessing;
        if (post == null) return;
        ByteBuffer in = pcm.duplicate().order(ByteOrder.nativeOrder());
        int frames = Math.min(bytes / (2 * channelCount), frame.capacity() / 4);
        for (int i = 0; i < frames; i++) {
            float sum = 0;
            for (int c = 0; c < channelCount; c++) sum += in.getShort((i * channelCount + c) * 2);
            frame.putFloat(i * 4, sum / channelCount);
        }
        post.process(Math.max(1, sampleRate / 16000), frames, frame);
    }

    private void reportInitError(String message) {
        if (errorCallback != null) errorCallback.onWebRtcAudioRecordInitError(message);
    }

    private void reportStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode code, String message) {
        if (errorCallback != null) errorCallback.onWebRtcAudioRecordStartError(code, message);
    }
}
