/*
 * Turns on the capture-dump system property and pushes one second of constant 10 ms frames through
 * GxNoiseProcessor. It then polls the gxdump directory until two WAV files, named with post and
 * pre suffixes, hold at least one second of data. The pre file must carry the unprocessed sample
 * truncated to 16-bit at 48 kHz.
 */
package com.weldelix.gravix_cloud.rtc

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class GxCaptureDumpTest {
    @Test
    fun capturedFramesAreDumpedToPairedWavFilesWhenThePropertyIsSet() {
        // The dump is written only while this property is set.
        ShadowSystemProperties.override("debug.gravix.capdump", "1")
        val ctx = RuntimeEnvironment.getApplication()
        GxNoiseProcessor.configure(ctx, null, mapOf("mode" to "auto", "engine" to "rnnoise"))
        GxNoiseProcessor.initialize(48000, 1)
        val buf = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
        // One second of 10 ms frames makes the writer patch both headers.
        repeat(100) {
            // 100 frames × 480 samples = 48000 samples, one second at 48 kHz, which is 96000 bytes
            // of 16-bit data.
            for (i in 0 until 480) buf.putFloat(i * 4, 1234.9f)
            GxNoiseProcessor.process(1, 480, buf)
            Thread.sleep(1)
        }
        val dir = File(ctx.getExternalFilesDir(null), "gxdump")
        val deadline = System.currentTimeMillis() + 10_000
        // Reads the data chunk length at byte offset 40 of the 44-byte WAV header.
        fun dataLen(f: File) = RandomAccessFile(f, "r").use { r ->
            ByteArray(44).also { r.readFully(it) }.let { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).getInt(40) }
        }
        var files: List<File> = emptyList()
        while (System.currentTimeMillis() < deadline) {
            // Files shorter than a header are skipped. Sorting by name puts post before pre.
            files = dir.listFiles()?.filter { it.length() >= 44 }?.sortedBy { it.name } ?: emptyList()
            if (files.size == 2 && files.all { dataLen(it) >= 96000 }) break
            Thread.sleep(50)
        }
        assertEquals(listOf("post", "pre"), files.map { it.name.substringAfterLast('-').removeSuffix(".wav") })
        val pre = RandomAccessFile(files[1], "r").use { r -> ByteArray(46).also { r.readFully(it) } }
        val h = ByteBuffer.wrap(pre).order(ByteOrder.LITTLE_ENDIAN)
        // Byte 24 holds the sample rate and byte 40 the data length. The first sample follows the
        // header at byte 44.
        assertEquals("RIFF", String(pre, 0, 4)); assertEquals(48000, h.getInt(24)); assertEquals(96000, h.getInt(40))
        // The unprocessed sample, truncated toward zero.
        assertEquals(1234.toShort(), h.getShort(44))
    }
}
