/*
 * Applies an audio-policy action to WebRTC's recorder by changing its capture source and attaching
 * platform echo and noise effects. apply, setSingerSource and reset all hand work to the supplied
 * executor through run, where applyOnWorker records the action, updates the automatic mute,
 * compares the recorder's audioSource field with the wanted source and restarts the recorder
 * through its private methods when they differ. A pinned singer source overrides the policy and
 * turns the effects off. The mute sent to the device module always combines the user flag and the
 * automatic flag under one lock. Failed effect attachment is retried by posting to the main
 * thread, which hops back to the worker.
 */
package com.weldelix.gravix_cloud.rtc

import android.media.AudioRecord
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Field
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Applies an [OtherAppAudioPolicy.Action] to the WebRTC capture path:
 *
 *  1. Audio source: the recorder's source is switched in place (e.g. to
 *     VOICE_COMMUNICATION), restoring the original source if the restart fails.
 *  2. Platform effects (optional): an AcousticEchoCanceler + NoiseSuppressor are attached
 *     to the recorder's audio session.
 *
 * WebRTC's audio record internals are reached by reflection.
 */
class GxCaptureSwitcher(
    private val adm: () -> JavaAudioDeviceModule?,
    private val executor: () -> ExecutorService?,
) {

    /**
     * Latest action; pending retries compare against it and stop once it changes.
     */
    @Volatile private var action: OtherAppAudioPolicy.Action = OtherAppAudioPolicy.Action.NONE
    @Volatile var userMuted: Boolean = false
        private set
    @Volatile private var autoMuted: Boolean = false
    /**
     * When set, this source is used as is and no effects are attached.
     */
    @Volatile private var singerSource: Int? = null
    /**
     * Source first read from the recorder, cached and kept across reset; it is the target when the
     * policy wants no override and the fallback when a switch fails.
     */
    private var originalSource: Int? = null
    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    /**
     * Session id the current effects belong to; 0 means none are attached.
     */
    private var effectsSession = 0
    private val main = Handler(Looper.getMainLooper())
    /**
     * Serializes user and automatic mute updates so the device module receives the combination of
     * both latest flags.
     */
    private val muteLock = Any()

    /**
     * Runs on the worker; the call is dropped when no executor is available or it rejects the
     * task.
     */
    fun apply(next: OtherAppAudioPolicy.Action) {
        run { applyOnWorker(next, 0) }
    }

    /** Pins the capture source (null returns it to the policy) and re-applies the current action. */
    fun setSingerSource(source: Int?) {
        singerSource = source
        source?.toString() ?: "off"
        run { applyOnWorker(action, 0) }
    }

    /** Clears the pinned source and applies [OtherAppAudioPolicy.Action.NONE] on the worker. */
    fun reset() {
        singerSource = null
        run { applyOnWorker(OtherAppAudioPolicy.Action.NONE, 0) }
    }

    /** Store the user mute; returns true when capture is now engine-muted. */
    fun setUserMute(muted: Boolean): Boolean = synchronized(muteLock) {
        userMuted = muted
        val engineMuted = OtherAppAudioPolicy.engineMute(userMuted, autoMuted)
        adm()?.setMicrophoneMute(engineMuted)
        engineMuted
    }

    private fun applyOnWorker(next: OtherAppAudioPolicy.Action, attempt: Int) {
        // The action is stored first, so any retry still pending for the previous action sees the
        // change and stops.
        val prev = action; action = next
        prev.toString(); next.toString()
        val singer = singerSource
        // A pinned singer source disables both the communication source and the effects.
        val useComm = singer == null &&
            next == OtherAppAudioPolicy.Action.VOICE_COMMUNICATION
        val wantEffects = singer == null &&
                (next == OtherAppAudioPolicy.Action.PLATFORM_EFFECTS || useComm)
        // Only MUTE turns the automatic mute on; any other action clears it.
        setAutoMute(next == OtherAppAudioPolicy.Action.MUTE)
        if (!wantEffects) releaseEffects()
        val webRtcRecord = webRtcAudioRecord()
        if (webRtcRecord != null) {
            val original = originalSource ?: readSource(webRtcRecord).also {
                if (it != null) originalSource = it
            }
            if (original != null) {
                // 7 = MediaRecorder.AudioSource.VOICE_COMMUNICATION
                val desired = singer ?: if (useComm) 7 else original
                val current = readSource(webRtcRecord)
                // The recorder is restarted only when the source actually differs.
                if (current != desired) switchSource(webRtcRecord, desired, original)
            }
        }
        // attempt runs 0 to 4 before retries stop, so there are at most six tries, 300 ms apart.
        if (wantEffects && !attachEffects(webRtcRecord) && attempt < 5) {
            // Retry on the worker while the action is unchanged.
            main.postDelayed({ run { if (action == next) applyOnWorker(next, attempt + 1) } }, 300)
        }
    }

    // Attach AEC + NS to the recorder's audio session. No-op while the same session still has
    // an effect; returns false when no session is available yet.
    private fun attachEffects(webRtcRecord: Any?): Boolean {
        // A missing recorder or a non-positive session id returns false, which makes applyOnWorker
        // schedule a retry.
        val session = (webRtcRecord?.let { recorder(it) }?.audioSessionId ?: 0).also { if (it <= 0) return false }
        // Effects already on this session are kept, avoiding a release-and-create cycle.
        if (session == effectsSession && (aec != null || ns != null)) return true
        releaseEffects()
        effectsSession = session
        // Each effect is created only when the platform reports it available; a failed creation
        // leaves it null.
        aec = if (AcousticEchoCanceler.isAvailable()) create { AcousticEchoCanceler.create(session) } else null
        ns = if (NoiseSuppressor.isAvailable()) create { NoiseSuppressor.create(session) } else null
        aec.describe(); ns.describe()
        return true
    }

    /**
     * Enables the new effect; any throwable from creating or enabling it yields null.
     */
    private fun <T : AudioEffect> create(make: () -> T?): T? = try {
        make()?.also { it.enabled = true }
    } catch (e: Throwable) {
        e.toString()
        null
    }

    private fun AudioEffect?.describe(): String = if (this == null) "none" else runCatching {
        buildString {
            append("${descriptor.name}/${descriptor.implementor} enabled=$enabled")
        }
    }.getOrDefault("attached")

    /**
     * Release errors are ignored; the fields are cleared either way, so the next attach creates
     * new effects.
     */
    private fun releaseEffects() {
        val ae = aec; val ns0 = ns
        if (ae == null && ns0 == null) return
        runCatching { ae?.release() }
        runCatching { ns0?.release() }
        aec = null; ns = null; effectsSession = 0
    }

    private fun field(owner: Any, name: String): Field =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Returns null when the field is missing or unreadable.
     */
    private fun readSource(webRtcRecord: Any): Int? = runCatching { field(webRtcRecord, "audioSource").getInt(webRtcRecord) }
        .getOrNull()

    private fun setAutoMute(muted: Boolean) {
        synchronized(muteLock) {
            // Skips repeated calls so setMicrophoneMute is sent only on a change.
            if (autoMuted == muted) return
            autoMuted = muted
            adm()?.setMicrophoneMute(OtherAppAudioPolicy.engineMute(userMuted, autoMuted))
        }
    }

    private fun switchSource(webRtcRecord: Any, desired: Int, original: Int) {
        val recordClass = webRtcRecord.javaClass
        // Holds the recorder's own state lock so the source change and restart do not interleave
        // with its other state changes.
        val stateLock = field(webRtcRecord, "audioRecordStateLock").get(webRtcRecord) ?: return
        synchronized(stateLock) {
            val sourceField = field(webRtcRecord, "audioSource")
            // Running means both the recorder and its audio thread exist; otherwise only the field
            // is written and no restart happens.
            val running = recorder(webRtcRecord) != null && field(webRtcRecord, "audioThread").get(webRtcRecord) != null
            sourceField.setInt(webRtcRecord, desired)
            if (!running) return

            // The effects belong to the old session; release them before recreating the recorder.
            releaseEffects()

            val sampleRate = field(webRtcRecord, "sampleRate").getInt(webRtcRecord)
            val channels = field(webRtcRecord, "channelCount").getInt(webRtcRecord)
            val client = field(webRtcRecord, "clientCalledStartRecording").get(webRtcRecord) as AtomicBoolean
            val native = field(webRtcRecord, "nativeCalledStartRecording").get(webRtcRecord) as AtomicBoolean
            val oldClient = client.get()
            val oldNative = native.get()
            // Clear the start flags for this internal stop, then restore the values read above.
            client.set(false); native.set(false)
            try {
                val stop = recordClass.getDeclaredMethod("stopRecordingIfNeededImpl")
                stop.isAccessible = true
                stop.invoke(webRtcRecord)
            } finally {
                // The finally block restores the saved flags even when the stop call throws.
                client.set(oldClient); native.set(oldNative)
            }

            // Re-initialize and restart recording with the new source.
            val init = recordClass.getDeclaredMethod(
                "initRecordingImpl", Int::class.java, Int::class.java, Boolean::class.java,
            )
            init.isAccessible = true
            val start = recordClass.getDeclaredMethod("startRecordingImpl")
            start.isAccessible = true
            // Success needs init to return a value of zero or more and start to return true; if
            // init fails, start is not called.
            val switched = (init.invoke(webRtcRecord, sampleRate, channels, true) as Int) >= 0 &&
                (start.invoke(webRtcRecord) as Boolean)
            // If the new source fails, restore the original source and restart with it.
            if (!switched && desired != original) {
                runCatching {
                    // The recorder is stopped again only if one exists; errors from this stop are
                    // ignored.
                    if (recorder(webRtcRecord) != null) {
                        client.set(false); native.set(false)
                        try {
                            val internalStop = recordClass.getDeclaredMethod("stopRecordingIfNeededImpl")
                            internalStop.isAccessible = true
                            internalStop.invoke(webRtcRecord)
                        } finally {
                            client.set(oldClient); native.set(oldNative)
                        }
                    }
                }
                field(webRtcRecord, "audioSource").setInt(webRtcRecord, original)
                // The outcome of this restart with the original source is not checked further.
                if ((init.invoke(webRtcRecord, sampleRate, channels, true) as Int) >= 0) {
                    start.invoke(webRtcRecord) as Boolean
                }
            }
        }
    }

    /**
     * Returns null on any reflection failure or when there is no device module.
     */
    private fun webRtcAudioRecord(): Any? = try {
        adm()?.let { field(it, "audioInput").get(it) }
    } catch (_: Throwable) {
        null
    }

    /**
     * The cast yields null if the field holds anything other than an AudioRecord.
     */
    private fun recorder(webRtcRecord: Any): AudioRecord? = runCatching {
        webRtcRecord.javaClass.getDeclaredField("audioRecord").apply { isAccessible = true }.get(webRtcRecord) as? AudioRecord
    }.getOrNull()

    /**
     * Without an executor the block is skipped; errors inside the block and rejected submissions
     * are ignored.
     */
    private fun run(block: () -> Unit) {
        val executor = executor() ?: return
        try {
            executor.execute {
                try {
                    block()
                } catch (_: Throwable) {
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    companion object {
        private const val TAG = "GxOtherAppAudio"

        /**
         * Runs action and discards any throwable it raises.
         */
        fun runSafely(action: () -> Unit) {
            try { action() } catch (_: Throwable) {}
        }
    }
}
