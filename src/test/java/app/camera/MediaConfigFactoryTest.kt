/*
 * Checks the tables MediaConfigFactory builds, where the integer given to it selects what invoke
 * returns. The assertions show each kind: codec tables per output format, plain MIME lists, lists
 * of guaranteed stream combinations, or a set of bit numbers parsed from a system property. The
 * tests read key order, so the insertion order of each table is part of the behaviour checked.
 */
package app.camera

import formats.OutputFormat
import media.CodecGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import stream.VideoPreset

@RunWith(RobolectricTestRunner::class)
class MediaConfigFactoryTest {
    /**
     * Turns each preset into its stream configs written as privacy:resolution and joined by +, so
     * a two-stream combination reads like PRIV:A+PRIV:B.
     */
    private fun describe(presets: Any?) = (presets as List<*>).map { preset ->
        (preset as VideoPreset).configs.joinToString("+") { "${it.privacy}:${it.resolution}" }
    }

    @Test
    fun codecTablesPerOutputFormat() {
        @Suppress("UNCHECKED_CAST")
        val tables = MediaConfigFactory(23).invoke() as Map<OutputFormat, CodecGroup>
        assertEquals(OutputFormat.values().toList(), tables.keys.toList())
        // Slot 0 holds the audio codecs and slot 1 the video codecs, each keyed by MIME type in a
        // fixed order.
        val webm = tables.getValue(OutputFormat.VP8_VIDEO).slots
        assertEquals(listOf("audio/vorbis", "audio/opus"), webm.getValue(0).keys.toList())
        assertEquals(listOf("video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9"), webm.getValue(1).keys.toList())
        assertEquals(listOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb"), tables.getValue(OutputFormat.AUDIO).slots.getValue(0).keys.toList())
        assertEquals(setOf(0, 1), tables.getValue(OutputFormat.AUDIO_VIDEO).slots.keys)
        // Formats never share a slot map.
        assertTrue(tables.getValue(OutputFormat.MINIMAL_AUDIO).slots !== tables.getValue(OutputFormat.FALLBACK_AUDIO).slots)
        assertEquals(listOf("audio/mp4a-latm", "audio/3gpp", "audio/amr-wb"), MediaConfigFactory(24).invoke())
        assertEquals(listOf("audio/vorbis", "audio/opus"), MediaConfigFactory(25).invoke())
    }

    @Test
    fun guaranteedStreamCombinations() {
        val single = describe(MediaConfigFactory(26).invoke())
        assertEquals(listOf("PRIV:S1080P_16_9", "PRIV:S720P_16_9", "PRIV:S1080P_16_9+PRIV:MAXIMUM_16_9"), single.take(3))
        assertEquals("PRIV:S1080P_4_3+PRIV:MAXIMUM_4_3", single.last())
        assertEquals(11, single.size)
        assertEquals(listOf(
            "PRIV:S1080P_16_9", "PRIV:S1080P_16_9+PRIV:S1440P_16_9", "PRIV:S1080P_16_9+PRIV:UHD",
            "PRIV:S1080P_16_9+YUV:S1080P_16_9",
        ), describe(MediaConfigFactory(27).invoke()))
    }

    @Test
    fun backportedFixBitsComeFromTheSystemProperty() {
        val key = "ro.build.backported_fixes.alias_bitset.long_list"
        // With the property unset, the parsed set is empty.
        assertEquals(emptySet<Int>(), MediaConfigFactory(backport.ConfigSource()).invoke())
        ShadowSystemProperties.override(key, "5,1")
        // Each comma-separated word is a 64-bit value, and word i adds bit numbers offset by 64·i.
        // Here 5 sets bits 0 and 2 of the first word, and 1 sets bit 0 of the second, giving 64.
        assertEquals(setOf(0, 2, 64), MediaConfigFactory(29).invoke())
        // Parsing stops at the first bad word and keeps those before it.
        ShadowSystemProperties.override(key, "4, 1,2")
        // Here 4 gives bit 2, and the word with a leading space fails to parse, so 2 is never
        // read.
        assertEquals(setOf(2), MediaConfigFactory(29).invoke())
        ShadowSystemProperties.override(key, "-9223372036854775808")
        // The lowest long has only its sign bit set, which is bit 63.
        assertEquals(setOf(63), MediaConfigFactory(99).invoke())
    }
}
