package com.weldelix.gravix_cloud.music

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

/**
 * Routes captured music onto the uplink along one of two paths:
 *  - [Route.PRE]  : the kernel mixes the music into the voice buffer in [pre].
 *  - [Route.POST] : the voice passes through the kernel alone and the music is
 *    handed as a token to the next [post] frame, where it is added after a
 *    delay line of [delaySamples] samples.
 *
 * A switch between routes first fades the kernel gate to zero. A change of
 * [delayTargetSamples] while on POST likewise fades out, retimes the delay
 * line once it has drained, and fades back in.
 */
class MusicCaptureRouter(private val kernel: MusicMixKernel) {
    enum class Route { PRE, POST }

    /** Source of the music samples for the capture path. */
    interface Track {
        /** Reads up to [n] samples into [dst]; returns how many were read. */
        fun read(dst: ShortArray, n: Int): Int
        val paused: Boolean
        fun onShort(got: Int)            // called when read returned fewer samples than asked
        fun onEnvZero()
        fun monitor(musicOut: ShortArray, n: Int)
    }

    interface Fx {
        fun setMusicBypass(on: Boolean)
    }

    @Volatile var route: Route = Route.PRE
        private set
    @Volatile var effectWanted = false
    /**
     * -1 means unset: target() clamps it to 0, and the bypass hold in pre() then assumes 50 ms.
     */
    @Volatile var delayTargetSamples = -1
    @Volatile var delaySamples = 0
        private set
    @Volatile var switches = 0
        private set
    @Volatile var droppedTokens = 0
        private set
    @Volatile var captureGaps = 0
        private set
    @Volatile var retimes = 0
        private set
    @Volatile var fx: Fx? = null

    /** Shape and time of the last post-effect frame, checked by [postCompatible]. */
    @Volatile private var postFrames = 0
    @Volatile private var postShapeOk = false
    @Volatile private var postLastNs = 0L

    // Time of the last pre() call, for capture-gap detection.
    private var lastPreNs = 0L
    // pre() calls since the last post() frame; saturates.
    private var preSincePost = Int.MAX_VALUE / 2

    private var tokenPending = false     // a POST buffer awaits its post() frame
    private var tokenHasMusic = false
    private var tokenTrack: Track? = null
    private var tokenN = 0

    // post() frames during which the effect's music bypass stays on after a
    // switch to POST.
    private var bypassHoldBuffers = 0
    private var voice = ShortArray(0)
    private var music = ShortArray(0)
    private var musicOut = ShortArray(0)

    // Delay line for the POST music; zeroRun counts the trailing zero samples
    // written to it.
    private val line = ShortArray(LINE)
    private var lineW = 0
    /**
     * Starts saturated, which marks the delay line as fully drained.
     */
    private var zeroRun = Int.MAX_VALUE / 2

    /** Resets the switching state and picks the starting route for a new
     *  capture stream. */
    fun begin(rate: Int, channels: Int) {
        tokenPending = false; tokenTrack = null
        switching = false; retiming = false; bypassHoldBuffers = 0
        // Zero lets the first pre() calls of the stream count as recent.
        preSincePost = 0
        lastPreNs = 0L
        // Starts on POST only if post frames of this shape arrived lately.
        route = if (effectWanted && postCompatible(rate, channels)) Route.POST else Route.PRE
        if (route == Route.POST) retimeIfDrained()
        fx?.setMusicBypass(route == Route.PRE)
    }

    fun end() {
        tokenPending = false; tokenTrack = null
        switching = false; retiming = false; bypassHoldBuffers = 0
        route = Route.PRE
        fx?.setMusicBypass(false)
    }

    /**
     * Called with each post-effect frame (mono float samples). Records the
     * frame's shape and adds the pending POST music, delayed, into it.
     */
    fun post(frame: ByteBuffer, numFrames: Int, channels: Int, nowNs: Long = System.nanoTime()) {
        postFrames = numFrames
        // Each mono float sample takes 4 bytes, so 480 frames need a capacity of exactly 1920
        // bytes.
        postShapeOk = frame.isDirect && channels <= 1 && frame.capacity() == numFrames * 4
        postLastNs = nowNs
        preSincePost = 0
        if (!tokenPending) {
            // No music pending: keep draining what is still in the delay line.
            if (zeroRun < delaySamples && postShapeOk) {
                if (postMusicOut.size < numFrames) postMusicOut = ShortArray(numFrames)
                postMusicOut.fill(0, 0, numFrames)
                addDelayed(frame, postMusicOut, numFrames)
            }
            return
        }
        tokenPending = false
        val t = tokenTrack
        tokenTrack = null
        // The token is used only on a frame of the same size as the buffer queued in pre().
        if (t == null || numFrames != tokenN || !postShapeOk) {
            droppedTokens++
            return
        }
        val n = tokenN
        kernel.postMusic(if (tokenHasMusic) postMusic else null, postMusicOut, n)
        if (tokenHasMusic) {
            t.monitor(postMusicOut, n)
            if (kernel.env == 0f) {
                t.onEnvZero()
            }
        }
        addDelayed(frame, postMusicOut, n)

        // Lift the effect's music bypass once the hold after a switch to POST has run out.
        val hold = bypassHoldBuffers
        if (hold > 0) {
            bypassHoldBuffers = hold - 1
            // hold == 1 marks the last held frame.
            if (hold == 1) fx?.setMusicBypass(false)
        }

        // Gate closed and delay line drained: finish a pending switch or retime.
        val drained = kernel.gate == 0f && zeroRun >= delaySamples
        if (switching && drained) {
            switching = false; retiming = false
            // Only a switch away from POST finishes here; a switch to POST finishes in pre().
            flip(Route.PRE)
            kernel.setGateTarget(1f)
        } else if (retiming && drained) {
            retiming = false
            retimeIfDrained()
            kernel.setGateTarget(1f)
        }
    }

    private fun addDelayed(frame: ByteBuffer, source: ShortArray, n: Int) {
        // Adds the delayed music into the float frame, clamped to the 16-bit range.
        val prevOrder = frame.order()
        // getFloat needs native order. The old order is restored afterwards for the caller.
        frame.order(ByteOrder.nativeOrder())
        var writeIndex = lineW; var zeros = zeroRun; val delay = delaySamples
        for (j in 0 until n) {
            val v = source[j]
            line[writeIndex] = v
            if (v.toInt() == 0) { if (zeros < Int.MAX_VALUE / 2) zeros++ } else zeros = 0
            // Because LINE is a power of two, the mask also wraps negative indexes: writeIndex=5
            // and delay=10 read slot 16379. With delay=0 the sample just written is read back, so
            // there is no delay.
            val delayed = line[(writeIndex - delay) and MASK]   // the sample written delay samples ago
            writeIndex = (writeIndex + 1) and MASK
            if (delayed.toInt() != 0) {
                val idx = j * 4
                val mixed = frame.getFloat(idx) + delayed
                val clamped = if (mixed > 32767f) 32767f else if (mixed < -32768f) -32768f else mixed
                frame.putFloat(idx, clamped)
            }
        }
        lineW = writeIndex; zeroRun = zeros
        frame.order(prevOrder)
    }

    /** True iff a post-effect frame of this stream shape (mono, 10 ms at
     *  [rate]) was seen within the last 500 ms. */
    fun postCompatible(rate: Int, channels: Int, nowNs: Long = System.nanoTime()): Boolean =
        channels == 1 && postShapeOk
            && postFrames * 100 == rate                      // 100 bufs/sec = 10 ms cycles
            && postLastNs != 0L && (nowNs - postLastNs) < 500_000_000

    /**
     * Called with each captured voice buffer. Reads the music from [t] and
     * either mixes it in (PRE) or queues it for the next [post] frame (POST).
     */
    fun pre(sb: ShortBuffer, samples: Int, channels: Int, sampleRate: Int, bps: Int, t: Track, nowNs: Long = System.nanoTime()) {
        if (voice.size != samples) { voice = ShortArray(samples); music = ShortArray(samples); musicOut = ShortArray(samples) }

        // A capture gap over 100 ms drops the pending token and restarts the count;
        // a token that post() never consumed is counted as dropped.
        val last = lastPreNs; lastPreNs = nowNs
        // After a gap the stale token is discarded without counting it as dropped.
        if (last != 0L && (nowNs - last) > GAP_NS) {
            if (tokenPending) { tokenPending = false; tokenTrack = null }
            captureGaps++
            preSincePost = 0
        } else if (tokenPending) {
            // Two pre() calls with no post() between them: saturating the count makes recent
            // false, so POST flips to PRE at once.
            tokenPending = false; tokenTrack = null
            droppedTokens++
            preSincePost = Int.MAX_VALUE / 2   // wait for a fresh post() frame
        }
        if (preSincePost < Int.MAX_VALUE / 2) preSincePost++
        val recent = preSincePost <= 3
        // recent: a post() frame came within the last 3 pre() calls.
        val shapeOk = recent && channels == 1 && postShapeOk && postFrames == samples
            && postFrames * 100 == sampleRate
        val wantPost = effectWanted && recent && shapeOk
        val onPost = route == Route.POST
        if (onPost && !shapeOk) {
            // post frames stale or of another shape: flip straight to PRE
            switching = false; retiming = false
            flip(Route.PRE)
            // Unlike the other cases, this flips without waiting for the gate to reach zero.
            kernel.snapGate(0f)
            kernel.setGateTarget(1f)
        } else if (onPost && !wantPost && !switching) {
            switching = true; kernel.setGateTarget(0f)
        } else if (!onPost && wantPost && !switching) {
            switching = true; kernel.setGateTarget(0f)
        } else if (switching && wantPost == (route == Route.POST)) {
            // the wanted route is the current one again: cancel the switch
            switching = false; kernel.setGateTarget(if (retiming) 0f else 1f)
        }

        // Delay target changed while on POST: fade out, retime once drained, fade back in.
        if (route == Route.POST && !switching && !retiming) {
            val tgt = target()
            if (tgt != delaySamples) {
                retiming = true; kernel.setGateTarget(0f)
                retimes++
            }
        }

        sb.get(voice, 0, samples)
        val paused = t.paused
        if (!paused) {
            val got = t.read(music, samples)
            // The short tail is zero-filled so the mix sees silence there.
            if (got < samples) { music.fill(0, got, samples); t.onShort(got) }
        }

        if (route == Route.PRE) {
            kernel.mix(voice, if (paused) null else music, musicOut, samples, bps)
            sb.position(0); sb.put(voice, 0, samples)
            if (!paused) { t.monitor(musicOut, samples); if (kernel.env == 0f) t.onEnvZero() }
            // Fade to zero finished: switch to POST and keep the effect's music
            // bypass on for about the delay plus 20 ms.
            if (switching && kernel.gate == 0f) {
                switching = false
                flip(Route.POST)
                kernel.setGateTarget(1f)
                retimeIfDrained()
                // For example, a target of 2400 samples at 48000 Hz is 50 ms; the hold is 70 ms,
                // and at bps 100 that rounds up to 7 buffers. The hold is never below 1.
                val delayMs = if (delayTargetSamples >= 0) delayTargetSamples * 1000 / sampleRate.coerceAtLeast(1) else 50
                val holdMs = delayMs + 20
                val holdBufs = (holdMs * bps + 999) / 1000
                bypassHoldBuffers = if (holdBufs > 1) holdBufs else 1
            }
            return
        }

        // POST: voice alone through the kernel; the music waits for the next post() frame.
        kernel.voicePass(voice, samples, bps)
        if (kernel.micGain != 1f) { sb.position(0); sb.put(voice, 0, samples) }
        if (postMusic.size != samples) { postMusic = ShortArray(samples); postMusicOut = ShortArray(samples) }
        // When paused, postMusic keeps stale samples, but tokenHasMusic makes post() pass null.
        if (!paused) music.copyInto(postMusic, 0, 0, samples)
        tokenHasMusic = !paused; tokenN = samples; tokenTrack = t; tokenPending = true
    }

    fun describe(): String = buildString {
        val rt: Route; val wanted: Boolean; val frames: Int; val ok: Boolean
        val age: Long
        // Volatile fields are read once into locals. age is -1 until a post frame has been seen.
        rt = route; wanted = effectWanted; frames = postFrames; ok = postShapeOk; age = if (postLastNs == 0L) -1L else (System.nanoTime() - postLastNs) / 1_000_000
        append("route=").append(rt)
        append(" effect=").append(wanted)
        append(" postFrames=").append(frames)
        append(" postOk=").append(ok)
        append(" postAgeMs=").append(age)
        append(" delay=").append(delaySamples).append('/').append(delayTargetSamples)
        append(" switches=").append(switches)
        append(" dropped=").append(droppedTokens)
        append(" gaps=").append(captureGaps)
        append(" retimes=").append(retimes)
    }

    /** Delay target clamped to 0..[MAX_DELAY] samples. */
    private fun target(): Int = delayTargetSamples.coerceIn(0, MAX_DELAY)

    private fun flip(to: Route) {
        route = to
        switches++
        bypassHoldBuffers = 0
        // Only PRE turns the bypass on here; on POST it is lifted when the hold in post() runs
        // out.
        if (to == Route.PRE) fx?.setMusicBypass(true)
    }

    private fun retimeIfDrained() {
        // The new delay applies only to an empty line, so music already queued keeps its timing.
        if (zeroRun < delaySamples) return   // delay line still holds music
        line.fill(0)
        zeroRun = Int.MAX_VALUE / 2
        delaySamples = target()
    }

    companion object {
        const val MAX_DELAY = 8192
        /**
         * The index masking relies on LINE being a power of two, and MAX_DELAY must stay below
         * LINE.
         */
        private const val LINE = 16384
        private const val MASK = LINE - 1
        private const val GAP_NS = 100_000_000L
    }

    // Fading toward a route switch / toward a delay retime.
    private var switching = false
    private var retiming = false

    private var postMusic = ShortArray(0)
    private var postMusicOut = ShortArray(0)
}
