/*
 * Checks how ConfigValidator.parseManifest reads a look archive. It covers the fields of a bundled
 * look, the strict ZIP layout it accepts, formatVersion gates, clamping with warnings, and the
 * error code for each kind of bad content. GfxFiles builds the archives from a manifest string
 * plus optional extra entries. code() turns a rejection into its GfxException code and fails the
 * test if the archive is accepted.
 */
package app.effects

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.gravix.effects.GfxException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ConfigValidatorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so the parse options are read from the context on every parse.
     */
    private val spec get() = LookSpecLoader.parseOptions(context)

    private fun parse(bytes: ByteArray) = ConfigValidator.parseManifest(bytes, spec)

    private fun code(bytes: ByteArray): String = try {
        // fail throws an AssertionError, which the GfxException catch does not take, so an
        // accepted archive fails the test. The empty string only satisfies the return type.
        parse(bytes); fail("accepted"); ""
    } catch (e: GfxException) { e.code }

    @Test
    fun lookInfoOfABuiltInDocument() {
        // As lookInfo reads it: id, name, formatVersion, thumbnail.
        val bytes = context.assets.open("presets/film.gfx").use { it.readBytes() }
        val look = parse(bytes)
        assertEquals("film", look.manifest.id)
        assertEquals("Film", look.manifest.name)
        // formatVersion is exposed as manifest.version.
        assertEquals(13, look.manifest.version)
        assertNull(look.thumbnail)
        assertEquals("embedded", look.manifest.lutSource)
        assertEquals(0.35, look.manifest.postFx.getValue("grain"), 0.0)
        assertEquals(1.0, look.manifest.postFx.getValue("strength"), 0.0)
    }

    @Test
    fun archiveStructureIsStrict() {
        // m is a minimal version 1 manifest, and ok is its archive, the base that every corruption
        // below starts from.
        val m = GfxFiles.manifest(1)
        val ok = GfxFiles.gfx(m)
        // Method 8 (deflate) in the central directory entry.
        val central = String(ok, Charsets.ISO_8859_1).indexOf("PK\u0001\u0002")
        // In a central directory header the compression method sits at offset 10 and the flags at
        // offset 8, where bit 0 marks encryption.
        assertEquals("E_COMPRESSED", code(ok.copyOf().also { it[central + 10] = 8 }))
        assertEquals("E_ENCRYPTED", code(ok.copyOf().also { it[central + 8] = 1 }))
        // A trailing comment moves the end record.
        assertEquals("E_NOT_ZIP", code(ok.copyOf(ok.size + 2).also { it[ok.size - 2] = 2 }))
        // A flipped payload byte breaks the CRC.
        assertEquals("E_CRC", code(ok.copyOf().also { it[30 + "manifest.json".length] = '['.code.toByte() }))
        // An entry the manifest does not account for is refused.
        assertEquals("E_EXTRA_ENTRY", code(GfxFiles.gfx(m, "notes.txt" to ByteArray(1))))
        // Ten zero bytes are too short for the 22-byte ZIP end record.
        assertEquals("E_NOT_ZIP", code(ByteArray(10)))
        // A manifest that is not complete JSON gets its own code.
        assertEquals("E_MANIFEST_JSON", code(GfxFiles.gfx("{\"format\":")))
    }

    @Test
    fun versionGates() {
        // A formatVersion of 7 is refused, and so is a version written as a string.
        assertEquals("E_VERSION", code(GfxFiles.gfx(GfxFiles.manifest(7))))
        assertEquals("E_VERSION", code(GfxFiles.gfx(GfxFiles.manifest(1).replace("\"formatVersion\":1", "\"formatVersion\":\"1\""))))
        // A layer entry needs formatVersion 2.
        assertEquals("E_EXTRA_ENTRY", code(GfxFiles.gfx(GfxFiles.manifest(1), "layer0.png" to ByteArray(40))))
        // Blocks newer than the file are noted and ignored.
        val v1 = parse(GfxFiles.gfx(GfxFiles.manifest(1, "\"postFx\":{\"grain\":0.5},\"stylize\":{\"mode\":\"toon\"}")))
        assertTrue(v1.manifest.warnings.contains("postFx is not a known parameter and was ignored"))
        assertEquals(0.0, v1.manifest.postFx.getValue("grain"), 0.0)
        assertEquals("none", v1.manifest.stylize.strings["mode"])
        // At version 16 the stylize block is read.
        val v16 = parse(GfxFiles.gfx(GfxFiles.manifest(16, "\"stylize\":{\"mode\":\"toon\",\"levels\":4.5}")))
        assertEquals("toon", v16.manifest.stylize.strings["mode"])
        // levels rounds half up.
        assertEquals(5.0, v16.manifest.stylize.numbers["levels"]!!, 0.0)
    }

    @Test
    fun valuesClampAndUnknownKeysWarn() {
        // smoothness 1.5 is clamped to the top of its range, and sparkle is unknown; both give
        // warnings, not an error.
        val look = parse(GfxFiles.gfx(GfxFiles.manifest(1, "\"tone\":{\"smoothness\":1.5,\"sparkle\":1}")))
        assertEquals(1.0, look.manifest.tone.getValue("smoothness"), 0.0)
        assertTrue(look.manifest.warnings.contains("tone.smoothness=1.5 is outside [0.0, 1.0] and was clamped to 1.0"))
        assertTrue(look.manifest.warnings.contains("tone.sparkle is not a known parameter and was ignored"))
        // Unset parameters take their defaults.
        assertEquals(1.0, look.manifest.tone.getValue("lutIntensity"), 0.0)
    }

    @Test
    fun errorCodeFamilies() {
        // Each manifest declares a formatVersion at which its block is read, so the code comes
        // from the block's content. The cases are a wrong format name, a string where a number
        // belongs, an embedded LUT with no LUT entry, an unknown built-in LUT, and missing layer
        // and sticker files. The rest are a number beyond double range and an unknown mode,
        // template or tracking need.
        assertEquals("E_FORMAT", code(GfxFiles.gfx(GfxFiles.manifest(1).replace("\"gfx\"", "\"zip\""))))
        assertEquals("E_VALUE", code(GfxFiles.gfx(GfxFiles.manifest(1, "\"tone\":{\"smoothness\":\"high\"}"))))
        assertEquals("E_LUT", code(GfxFiles.gfx(GfxFiles.manifest(1, "\"lut\":{\"source\":\"embedded\"}"))))
        assertEquals("E_LUT", code(GfxFiles.gfx(GfxFiles.manifest(1, "\"lut\":{\"source\":\"builtin\",\"name\":\"neon\"}"))))
        assertEquals("E_LAYER", code(GfxFiles.gfx(GfxFiles.manifest(2, "\"layers\":[{\"file\":\"layer0.png\"}]"))))
        assertEquals("E_STICKER", code(GfxFiles.gfx(GfxFiles.manifest(3, "\"stickers\":[{\"file\":\"sticker9.png\"}]"))))
        assertEquals("E_POSTFX", code(GfxFiles.gfx(GfxFiles.manifest(13, "\"postFx\":{\"grain\":1e999}"))))
        assertEquals("E_STYLIZE", code(GfxFiles.gfx(GfxFiles.manifest(16, "\"stylize\":{\"mode\":\"neon\"}"))))
        assertEquals("E_GAME", code(GfxFiles.gfx(GfxFiles.manifest(19, "\"game\":{\"template\":\"chess\"}"))))
        assertEquals("E_TRACKING", code(GfxFiles.gfx(GfxFiles.manifest(20, "\"tracking\":{\"needs\":[\"hands\"]}"))))
        // Three arbitrary bytes are not accepted as a thumbnail.
        assertEquals("E_THUMB", code(GfxFiles.gfx(GfxFiles.manifest(1), "thumb.jpg" to byteArrayOf(1, 2, 3))))
    }
}
