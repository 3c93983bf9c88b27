package app.effects

import app.gfx.loader.GfxLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LookModelOverlayTest {
    @Test
    fun anAppliedLooksModelsFillTheModelOverlayOnTheNextFrame() {
        val context = RuntimeEnvironment.getApplication()
        // One mesh node with a three-vertex primitive (accessor without a buffer view: zeros).
        val glb = GfxFiles.glb("""{"asset":{"version":"2.0"},"nodes":[{"name":"hat","mesh":0}],
            "meshes":[{"primitives":[{"attributes":{"POSITION":0}}]}],"accessors":[{"componentType":5126,"count":3,"type":"VEC3"}]}""")
        val bytes = GfxFiles.gfx(GfxFiles.manifest(17, """"models":[{"file":"model0.glb"}]"""), "model0.glb" to glb)
        val r = BeautyRenderer(context)
        r.initOnRenderThread()
        r.width = 1280
        r.height = 720
        r.pendingResult.set((GfxLoader.loadFromBytes(context, bytes) as ModelPayload).config)
        r.renderFrame()
        assertEquals("hat", r.modelOverlay.nodes.single().model.packs.single().name)
        assertEquals(3, r.modelOverlay.drawItems.single().vertexCount)
        // A look without models empties the overlay.
        r.pendingResult.set((GfxLoader.loadFromBytes(context, GfxFiles.gfx(GfxFiles.manifest(17))) as ModelPayload).config)
        r.renderFrame()
        assertEquals(0, r.modelOverlay.drawItemCount)
        r.releaseOnRenderThread()
    }
}
