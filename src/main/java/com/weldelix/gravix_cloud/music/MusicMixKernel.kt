package com.weldelix.gravix_cloud.music

/**
 * The gain stage of the music mixer on 16-bit samples. [gate] fades the music in and out around a
 * route switch and lands exactly on its target; [env] is the play/pause fade envelope. Both move
 * once per buffer and are interpolated across its samples.
 */
class MusicMixKernel {
    @Volatile var gate = 1f
        private set
    @Volatile var env = 0f
        private set
    @Volatile var micGain = 1f
    @Volatile var musicGain = 1f

    private var gateTarget = 1f
    private var gatePrev = 1f
    @Volatile private var envTarget = 0f
    @Volatile private var fadeMs = FADE_MS
    private var bps = 100

    fun setGateTarget(t: Float) { gateTarget = t }

    fun snapGate(v: Float) { gate = v; gatePrev = v }

    /** Fades the music envelope to [target] over [ms] (0 = at once). */
    fun fadeTo(target: Float, ms: Int) {
        envTarget = target
        fadeMs = ms
        if (ms <= 0) env = target
    }

    fun mix(voice: ShortArray, music: ShortArray?, musicOut: ShortArray, n: Int, bps: Int) {
        stepGate(bps)
        val e0 = env
        if (music != null) stepEnv()
        for (i in 0 until n) {
            val m = if (music == null) 0f else music[i] * musicGain * lerp(e0, env, i, n) * lerp(gatePrev, gate, i, n)
            musicOut[i] = clamp(m)
            voice[i] = clamp(voice[i] * micGain + m)
        }
    }

    fun voicePass(voice: ShortArray, n: Int, bps: Int) {
        stepGate(bps)
        if (micGain != 1f) for (i in 0 until n) voice[i] = clamp(voice[i] * micGain)
    }

    /** The gated music for the POST route; the gate was stepped by the buffer's voicePass. */
    fun postMusic(music: ShortArray?, out: ShortArray, n: Int) {
        if (music == null) { out.fill(0, 0, n); return }
        val e0 = env
        stepEnv()
        for (i in 0 until n) out[i] = clamp(music[i] * musicGain * lerp(e0, env, i, n) * lerp(gatePrev, gate, i, n))
    }

    private fun stepGate(bps: Int) {
        this.bps = bps.coerceAtLeast(1)
        gatePrev = gate
        gate = toward(gate, gateTarget, 1000f / (GATE_MS * this.bps))
    }

    private fun stepEnv() {
        val ms = fadeMs
        env = if (ms <= 0) envTarget else toward(env, envTarget, 1000f / (ms * bps))
    }

    // The tolerance absorbs float rounding, so the last step lands exactly on the target.
    private fun toward(v: Float, target: Float, step: Float): Float =
        if (kotlin.math.abs(target - v) <= step + 1e-6f) target else if (target > v) v + step else v - step

    private fun lerp(a: Float, b: Float, i: Int, n: Int): Float = a + (b - a) * (i + 1) / n

    private fun clamp(v: Float): Short = v.coerceIn(-32768f, 32767f).toInt().toShort()

    companion object {
        const val GATE_MS = 50
        const val FADE_MS = 200
    }
}
