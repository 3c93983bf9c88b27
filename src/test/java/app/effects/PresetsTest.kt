/*
 * Checks the bundled effect assets: PresetLoader's index and built-in looks, BeautyParamMapper's
 * parameter ranges and per-look values, and decoding of the watermark PNG into a premultiplied mip
 * chain. All reads go through the application Context, so they depend on the test resources and
 * assets being packaged.
 */
package app.effects

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PresetsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun listsAndLoadsTheBuiltInLooks() {
        val index = PresetLoader.loadPresetIndex(context)
        assertEquals("natural", index.defaultPreset)
        assertEquals(listOf("natural", "warm", "film", "comic"), index.order)
        // Each built-in is a different look.
        val looks = index.order.map { (PresetLoader.loadBuiltInPreset(context, it) as ModelPayload).config }
        assertEquals(index.order, looks.map { it.name })
        assertEquals(listOf("none", "builtin", "embedded", "none"), looks.map { it.lutSource })
        assertEquals("warm", looks[1].lutName)
        // A name missing from the index comes back as a CodedError value instead of throwing.
        val unknown = PresetLoader.loadBuiltInPreset(context, "neon") as CodedError
        assertEquals("E_UNKNOWN_PRESET", unknown.errorCode)
        assertEquals("no built-in preset named \"neon\"", unknown.errorMessage)
    }

    @Test
    fun parameterRangesAndLookValues() {
        val ranges = BeautyParamMapper.buildParams(context)
        // Ranges come back as [min, max] float pairs grouped by section, and reshape values are
        // signed.
        assertArrayEquals(floatArrayOf(0f, 1f), (ranges["tone"] as Map<*, *>)["smoothness"] as FloatArray, 0f)
        assertArrayEquals(floatArrayOf(-1f, 1f), (ranges["reshape"] as Map<*, *>)["chinWidth"] as FloatArray, 0f)
        assertEquals(5, (ranges["region"] as Map<*, *>).size)
        val warm = (PresetLoader.loadBuiltInPreset(context, "warm") as ModelPayload).config
        val values = BeautyParamMapper.toParamMap(warm)
        assertEquals(0.35f, (values["tone"] as Map<*, *>)["temp"])
        assertEquals(0.3f, (values["region"] as Map<*, *>)["blush"])
        assertEquals(listOf(0.95f, 0.45f, 0.45f), (values["region"] as Map<*, *>)["blushColor"])
        assertEquals(mapOf("source" to "builtin", "name" to "warm"), values["lut"])
    }

    @Test
    fun watermarkDecodesAsPresetJobReadsIt() {
        val mips = PngDecoder.decode(com.gravix.effects.GravixGuard.bytes(context, "watermark/gravix_watermark.png"), 1024)
            .premultiplyAlpha().buildMipChain()
        // The chain halves from 128×32 down to one pixel, and the largest side 128, 64, 32, 16, 8,
        // 4, 2, 1 gives 8 levels.
        assertEquals(listOf(128, 32), listOf(mips[0].width, mips[0].height))
        assertEquals(8, mips.size)
        // Premultiplied white at alpha 153 inside the border, transparent on it.
        val inside = (10 * 128 + 10) * 4
        assertEquals(listOf(153, 153, 153, 153), (0 until 4).map { mips[0].pixels[inside + it].toInt() and 255 })
        assertEquals(0, mips[0].pixels[3].toInt())
    }
}
