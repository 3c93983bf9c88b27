package app.gfx.loader

import android.content.Context
import app.effects.CodedError
import app.effects.GfxFiles
import app.effects.ModelPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class GfxLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun asset(name: String) = context.assets.open(name).use { it.readBytes() }

    @Test
    fun loadsALookFromBytes() {
        val look = (GfxLoader.loadFromBytes(context, asset("presets/film.gfx")) as ModelPayload).config
        assertEquals("film", look.name)
        assertEquals("Film", look.displayName)
        assertEquals("embedded", look.lutSource)
        assertNotNull(look.lutBitmap)
        assertEquals(512, look.lutBitmap!!.width)
        assertEquals(0.8f, look.anchor.lutIntensity, 0f)
        assertEquals(0.35f, look.postFx.grain, 1e-6f)
        assertEquals("none", look.stylize.mode)
    }

    @Test
    fun loadsALookFromAFile() {
        val file = File(context.cacheDir, "comic.gfx").apply { writeBytes(asset("presets/comic.gfx")) }
        val look = (GfxLoader.loadFromFile(context, file) as ModelPayload).config
        assertEquals("toon", look.stylize.mode)
        assertEquals(5, look.stylize.levels)
        assertEquals(0.7, look.stylize.threshold, 1e-9)
        assertEquals(0.2f, look.timing.bigEyes, 1e-6f)
        assertEquals("none", look.screenFx.name)
    }

    @Test
    fun refusedDocumentsAnswerTheValidatorsCode() {
        val bad = GfxLoader.loadFromBytes(context, GfxFiles.gfx(GfxFiles.manifest(1).replace("\"gfx\"", "\"zip\""))) as CodedError
        assertEquals("E_FORMAT", bad.errorCode)
        assertTrue(bad.errorMessage, bad.errorMessage.startsWith("format must be \"gfx\""))
        val big = GfxLoader.loadFromStream(context, ByteArray(17 * 1024 * 1024).inputStream()) as CodedError
        assertEquals("E_TOO_LARGE", big.errorCode)
    }

    @Test
    fun decodesStickersParticlesAndModels() {
        val manifest = GfxFiles.manifest(17, """"stickers":[{"file":"sticker0.png","anchor":"screen","sheet":{"cols":2,"rows":2}}],""" +
            """"particles":[{"atlas":"particle0.png","cols":2,"rows":1,"max":40}],""" +
            """"models":[{"file":"model0.glb","springs":[{"rootJoint":"hair"}]},{"file":"model1.glb","springs":[{"rootJoint":"tail"}]}]""")
        val model = GfxFiles.glb("""{"asset":{"version":"2.0"},"nodes":[{"name":"head","children":[1]},{"name":"hair"}]}""")
        val bytes = GfxFiles.gfx(manifest, "sticker0.png" to GfxFiles.png(64, 64), "particle0.png" to GfxFiles.png(32, 16),
            "model0.glb" to model, "model1.glb" to model)
        val look = (GfxLoader.loadFromBytes(context, bytes) as ModelPayload).config
        // The sheet is cut into its four 32 px cells, each with its mip chain down to 1x1.
        val sticker = look.stickers.single() as Pair<*, *>
        assertEquals(listOf(6, 6, 6, 6), (sticker.second as List<*>).map { (it as List<*>).size })
        val emitter = look.emitters.single()
        assertEquals(2, emitter.cells.size)
        assertEquals(40, emitter.max)
        assertEquals(16, emitter.cells[0][0].width)
        // A model whose spring names no joint of it is dropped with a warning; the look still loads.
        assertEquals(1, look.models3d.size)
        assertEquals(listOf("E_MODEL_SPRING" to "model1.glb"), look.droppedModels)
        assertTrue(look.frames.any { it.startsWith("E_MODEL_SPRING: model model1.glb was dropped") })
        // The light copy for slow devices halves each emitter's particle cap.
        assertEquals(20, look.resolve().emitters.single().max)
    }
}
