package com.weldelix.gravix_cloud.rtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import org.webrtc.AudioTrackSink

/** Render-side tap on a played track: keeps the level of the 16-bit PCM it is handed. */
class AudioRenderer : AudioTrackSink {
    @Volatile var rmsDb = -120f
        private set
    @Volatile var peakDb = -120f
        private set

    override fun onData(audioData: ByteBuffer, bitsPerSample: Int, sampleRate: Int, numberOfChannels: Int,
                        numberOfFrames: Int, absoluteCaptureTimestampMs: Long) {
        if (bitsPerSample != 16) return
        val sb = audioData.duplicate().order(ByteOrder.nativeOrder()).asShortBuffer()
        val n = minOf(sb.remaining(), numberOfFrames * numberOfChannels)
        var sum = 0.0
        var peak = 0
        for (i in 0 until n) {
            val v = sb.get(i).toInt()
            sum += v.toDouble() * v
            peak = max(peak, abs(v))
        }
        rmsDb = db(sqrt(sum / max(1, n)))
        peakDb = db(peak.toDouble())
    }

    private fun db(v: Double): Float = if (v <= 0.0) -120f else max(-120f, (20 * log10(v / 32768.0)).toFloat())

    companion object {
        private val shared by lazy { AudioRenderer() }

        fun provide(): Any? = shared
    }
}
