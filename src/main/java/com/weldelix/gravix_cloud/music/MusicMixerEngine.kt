package com.weldelix.gravix_cloud.music

import com.weldelix.gravix_cloud.rtc.GxNoiseProcessor
import com.weldelix.gravix_cloud.rtc.GxVoiceFx
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Puts music on the call uplink: the capture pre-path (the audio device's record buffers) feeds
 * [router]'s PRE route, the post-processing chain its POST route. The music is 16-bit PCM held in
 * memory; play, pause and stop fade through the kernel's envelope.
 */
object MusicMixerEngine : MusicCaptureRouter.Track, JavaAudioDeviceModule.AudioBufferCallback {
    val kernel = MusicMixKernel()
    val router = MusicCaptureRouter(kernel).also {
        it.fx = object : MusicCaptureRouter.Fx {
            override fun setMusicBypass(on: Boolean) = GxVoiceFx.setMusicBypass(on)
        }
    }

    // Edges reported from the audio thread are handled here.
    private val worker = Executors.newSingleThreadExecutor(::createThread)

    @JvmStatic fun createThread(r: Runnable): Thread = Thread(r, "gravix-music")

    @Volatile var eventSink: ((Map<String, Any?>) -> Unit)? = null

    private enum class State { IDLE, PLAYING, PAUSING, PAUSED, STOPPING }

    @Volatile private var state = State.IDLE
    @Volatile private var pcm = ShortArray(0)
    @Volatile private var pcmRate = 0
    @Volatile private var pcmChannels = 1
    private var pos = 0.0           // read position in source frames (audio thread)
    @Volatile private var captureRate = 0
    @Volatile private var captureChannels = 0
    @Volatile var underflows = 0
        private set
    @Volatile private var monitorWanted = false
    @Volatile private var monitorMedia = true
    @Volatile private var monitorPlayer: MonitorPlayer? = null

    @Synchronized
    fun load(samples: ShortArray, rate: Int, channels: Int) {
        stopNow()
        pcm = samples; pcmRate = rate; pcmChannels = channels.coerceAtLeast(1); pos = 0.0
    }

    /** Starts or resumes with a fade in. */
    @Synchronized
    fun play(): Boolean {
        if (pcm.isEmpty()) return false
        val was = state
        state = State.PLAYING
        kernel.fadeTo(1f, MusicMixKernel.FADE_MS)
        if (was != State.PLAYING) edge("playing")
        return true
    }

    /** Fades out; the track counts as paused once the envelope reaches zero. */
    @Synchronized
    fun pause() {
        if (state != State.PLAYING) return
        // Without capture buffers nothing moves the fade, so the pause is immediate.
        if (captureRate == 0) { state = State.PAUSED; kernel.fadeTo(0f, 0); edge("paused"); return }
        state = State.PAUSING
        kernel.fadeTo(0f, MusicMixKernel.FADE_MS)
    }

    /** Fades out, then rewinds. */
    @Synchronized
    fun stop() {
        if (captureRate != 0 && (state == State.PLAYING || state == State.PAUSING)) {
            state = State.STOPPING
            kernel.fadeTo(0f, MusicMixKernel.FADE_MS)
        } else stopNow()
    }

    @Synchronized
    private fun stopNow() {
        val was = state
        state = State.IDLE
        kernel.fadeTo(0f, 0)
        pos = 0.0
        if (was != State.IDLE) edge("stopped")
    }

    fun state(): String = state.name.lowercase()

    fun setMonitor(on: Boolean, mediaUsage: Boolean) {
        monitorMedia = mediaUsage
        monitorWanted = on
        if (!on) worker.execute { releaseMonitor() }
    }

    private fun releaseMonitor() {
        val p = monitorPlayer
        monitorPlayer = null
        p?.release()
    }

    /** Hooks the capture pre-path into the audio device's recorder. */
    fun attach(adm: JavaAudioDeviceModule?): Boolean = runCatching {
        val input = adm!!.javaClass.getDeclaredField("audioInput").apply { isAccessible = true }.get(adm)
        input.javaClass.getDeclaredField("audioBufferCallback").apply { isAccessible = true }.set(input, this)
        true
    }.getOrDefault(false)

    /** The record buffer, 16-bit native order, before it goes to the engine. */
    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int,
                          bytesRead: Int, captureTimeNs: Long): Long {
        if (sampleRate != captureRate || channelCount != captureChannels) {
            captureRate = sampleRate; captureChannels = channelCount
            router.begin(sampleRate, channelCount)
            worker.execute { releaseMonitor() }
        }
        val sb = buffer.duplicate().order(ByteOrder.nativeOrder()).apply { position(0) }.asShortBuffer()
        router.pre(sb, bytesRead / 2, channelCount, sampleRate, 100, this)
        return captureTimeNs
    }

    /** Every post-processed capture frame, for the POST route. */
    fun onPostProcess(buffer: ByteBuffer, numFrames: Int, channels: Int) {
        router.post(buffer, numFrames, channels)
    }

    /** Ends the capture stream: the router goes back to PRE. */
    fun detach() {
        router.end()
        captureRate = 0; captureChannels = 0
    }

    // ---- Track (audio thread) ----

    override val paused: Boolean
        get() = state == State.IDLE || state == State.PAUSED

    /** Interleaved samples in the capture's rate and channel count, nearest-sample resampled. */
    override fun read(dst: ShortArray, n: Int): Int {
        val src = pcm
        val ch = pcmChannels
        val outCh = captureChannels.coerceAtLeast(1)
        val step = if (captureRate > 0) pcmRate.toDouble() / captureRate else 1.0
        val frames = src.size / ch
        var i = 0
        while (i + outCh <= n) {
            val f = pos.toInt()
            if (f >= frames) break
            for (c in 0 until outCh) dst[i + c] = src[f * ch + minOf(c, ch - 1)]
            i += outCh
            pos += step
        }
        return i
    }

    override fun onShort(got: Int) {
        underflows++
        // Out of music: the track has ended.
        if (pos.toInt() >= pcm.size / pcmChannels) worker.execute { ended() }
    }

    @Synchronized
    private fun ended() {
        if (state == State.IDLE) return
        state = State.IDLE
        pos = 0.0
        kernel.fadeTo(0f, 0)
        edge("ended")
    }

    override fun onEnvZero() {
        worker.execute { faded() }
    }

    @Synchronized
    private fun faded() {
        when (state) {
            State.PAUSING -> { state = State.PAUSED; edge("paused") }
            State.STOPPING -> stopNow()
            else -> {}
        }
    }

    override fun monitor(musicOut: ShortArray, n: Int) {
        if (!monitorWanted) return
        val p = monitorPlayer ?: MonitorPlayer.create(captureRate, captureChannels, monitorMedia)
            ?.also { monitorPlayer = it } ?: return
        p.write(musicOut, n)
    }

    private fun edge(name: String) {
        val active = state == State.PLAYING
        worker.execute {
            GxNoiseProcessor.onMusic(active)
            runCatching { eventSink?.invoke(mapOf("event" to "state", "state" to name)) }
        }
    }
}
