/*
 * Wraps an AudioTrack in GxRemoteAudioTrack and feeds PCM into the wrapped track. It checks that
 * an added AudioRenderer tap measures the PCM, and that it stops hearing frames once removed.
 */
package com.weldelix.gravix_cloud.rtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.webrtc.AudioTrack

class GxRemoteAudioTrackTest {
    @Test
    fun wrappedTrackFeedsItsPcmToTheRenderTap() {
        val track = AudioTrack("remote-1")
        val wrapped = GxRemoteAudioTrack(track)
        val tap = AudioRenderer()
        wrapped.addSink(tap)
        val pcm = ByteBuffer.allocateDirect(960).order(ByteOrder.nativeOrder())
        // Alternating ±16384 is half of full scale, which gives 20·log10(0.5) ≈ −6.02 dB for both
        // RMS and peak.
        for (i in 0 until 480) pcm.putShort(i * 2, if (i % 2 == 0) 16384 else -16384)
        track.deliver(pcm, 16, 48000, 1, 480, 0L)
        assertEquals("remote-1", wrapped.id())
        assertEquals(-6.02f, tap.rmsDb, 0.01f)
        wrapped.removeSink(tap)
        // Once the tap is removed, this silent frame never reaches it, so its peak keeps the
        // earlier −6.02 dB.
        track.deliver(ByteBuffer.allocateDirect(960), 16, 48000, 1, 480, 0L)
        assertEquals(-6.02f, tap.peakDb, 0.01f)
    }
}
