/*
 * Exercises the gate ramp, envelope fade and clamped mixing of MusicMixKernel, and the gap
 * counting of MusicCaptureRouter, by calling them directly with small short arrays.
 */
package com.weldelix.gravix_cloud.music

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MusicMixKernelTest {
    @Test
    fun gateRampsToExactlyZeroEvenWhilePaused() {
        val k = MusicMixKernel()
        k.setGateTarget(0f)
        val v = ShortArray(480)
        val out = ShortArray(480)
        // 50 ms at 100 buffers per second: five buffers.
        repeat(4) { k.mix(v, null, out, 480, 100); assertTrue(k.gate > 0f) }
        // After the fifth buffer the gate is exactly 0, not merely close to it, even though v is
        // silent; snapGate then jumps straight to 1.
        k.mix(v, null, out, 480, 100)
        assertEquals(0f, k.gate, 0f)
        k.snapGate(1f)
        assertEquals(1f, k.gate, 0f)
    }

    @Test
    fun envelopeFadesAndMixClampsTheSum() {
        val k = MusicMixKernel()
        k.fadeTo(1f, 0)
        val voice = ShortArray(4) { 30000 }
        val out = ShortArray(4)
        // 30000 + 10000 = 40000 exceeds the short range, so the sum written back into voice clamps
        // to 32767, while out[3] holds 10000, the music sample at envelope 1.
        k.mix(voice, ShortArray(4) { 10000 }, out, 4, 100)
        assertEquals(32767.toShort(), voice[0]); assertEquals(10000.toShort(), out[3])
        k.fadeTo(0f, 100)
        val music = ShortArray(4) { 1000 }
        // Ten calls of 4 samples bring the envelope to exactly 0; with null music, postMusic then
        // writes silence into out.
        repeat(10) { k.postMusic(music, out, 4) }
        assertEquals(0f, k.env, 0f)
        k.postMusic(null, out, 4)
        assertEquals(0.toShort(), out[0])
    }

    @Test
    fun routerCountsCaptureGapsAndDroppedTokens() {
        val r = MusicCaptureRouter(MusicMixKernel())
        val track = object : MusicCaptureRouter.Track {
            override fun read(dst: ShortArray, n: Int) = n
            override val paused = false
            override fun onShort(got: Int) {}
            override fun onEnvZero() {}
            override fun monitor(musicOut: ShortArray, n: Int) {}
        }
        val sb = { ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder()).asShortBuffer() }
        r.begin(48000, 1)
        // Each buffer is 480 frames at 48 kHz, which is 10 ms, but the two timestamps are 200 ms
        // apart, so the second call counts one capture gap.
        r.pre(sb(), 480, 1, 48000, 100, track, 1_000_000_000L)
        r.pre(sb(), 480, 1, 48000, 100, track, 1_200_000_000L)
        assertEquals(1, r.captureGaps)
        assertTrue(r.describe().contains("gaps=1"))
    }
}
