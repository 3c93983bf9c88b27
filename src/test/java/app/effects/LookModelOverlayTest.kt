/*
 * Loads a look whose package holds one GLB model and checks that the next renderFrame builds the
 * model overlay, including its depth prepass over the face mesh. It also checks that mesh's
 * triangles: all 468 points are used, each triangle is counter-clockwise with non-zero area, and
 * each edge is shared by at most two triangles. The open edges must be exactly the face oval's. A
 * look without models then empties the overlay, and release clears the depth program.
 */
package app.effects

import app.gfx.loader.GfxLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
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
        // A version-17 manifest whose models list names model0.glb, packed together with that GLB
        // into one .gfx.
        val bytes = GfxFiles.gfx(GfxFiles.manifest(17, """"models":[{"file":"model0.glb"}]"""), "model0.glb" to glb)
        val r = BeautyRenderer(context)
        r.initOnRenderThread()
        r.width = 1280
        r.height = 720
        // The parsed config is placed in pendingResult and takes effect on the next renderFrame.
        r.pendingResult.set((GfxLoader.loadFromBytes(context, bytes) as ModelPayload).config)
        r.renderFrame()
        assertEquals("hat", r.modelOverlay.nodes.single().model.packs.single().name)
        assertEquals(3, r.modelOverlay.drawItems.single().vertexCount)
        // The depth prepass: face points and head occluder draw the same triangles of the 468 canonical points.
        val meter = r.modelOverlay
        assertNotEquals(0, meter.depthProgram)
        val triangles = ModelLoader.faceTriangles(meter.facePoints!!)
        // Both counts are index counts, one per triangle corner, so each equals the size of the
        // face triangle array.
        assertEquals(triangles.size, meter.indexCount)
        assertEquals(triangles.size, meter.morphIndexCount)
        assertEquals((0 until 468).toSet(), triangles.map { it.toInt() }.toSet())
        val p = meter.facePoints!!
        val edges = HashMap<Pair<Int, Int>, Int>()
        for (t in triangles.indices step 3) {
            val (a, b, c) = List(3) { triangles[t + it].toInt() }
            // Counter-clockwise seen from the front, never flat.
            val area = (p[b * 3] - p[a * 3]) * (p[c * 3 + 1] - p[a * 3 + 1]) - (p[c * 3] - p[a * 3]) * (p[b * 3 + 1] - p[a * 3 + 1])
            assertTrue(area > 1e-4f)
            // Edges are keyed by their sorted endpoints, so both directions count as one edge.
            for ((u, v) in listOf(a to b, b to c, c to a)) edges.merge(minOf(u, v) to maxOf(u, v), 1, Int::plus)
        }
        // Inner edges join two triangles; the open ones are exactly the face oval's, so the surface has no holes.
        assertTrue(edges.values.all { it <= 2 })
        val oval = PolygonMath.ovalIndices
        // Consecutive oval points form its edges, and the modulo closes the loop from the last
        // point back to the first.
        assertEquals(oval.indices.map { minOf(oval[it], oval[(it + 1) % oval.size]) to maxOf(oval[it], oval[(it + 1) % oval.size]) }.toSet(),
            edges.filterValues { it == 1 }.keys)
        // A look without models empties the overlay.
        r.pendingResult.set((GfxLoader.loadFromBytes(context, GfxFiles.gfx(GfxFiles.manifest(17))) as ModelPayload).config)
        r.renderFrame()
        assertEquals(0, r.modelOverlay.drawItemCount)
        r.releaseOnRenderThread()
        // meter still refers to the same overlay object, so this reads the state that release
        // left.
        assertEquals(0, meter.depthProgram)
    }
}
