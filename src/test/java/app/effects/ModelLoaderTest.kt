/*
 * Builds a minimal GLB in memory and loads it through ModelLoader into an ExposureMeter. It then
 * checks the node, draw item, material, animation flag and placement that the load produces. The
 * single anchor ties the model to the head with an offset, a turn and the idle clip.
 */
package app.effects

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ModelLoaderTest {
    /** One triangle (float positions, ushort indices), a red BLEND material and a one-key "idle" clip. */
    private fun glb(): ByteArray {
        // The binary data is 60 bytes: positions at 0 (3 × 12 bytes), indices at 36 (6 bytes plus
        // 2 of padding), one key time at 44 and one translation at 48.
        var json = """{"asset":{"version":"2.0"},"nodes":[{"mesh":0}],
            "meshes":[{"primitives":[{"attributes":{"POSITION":0},"indices":1,"material":0}]}],
            "materials":[{"pbrMetallicRoughness":{"baseColorFactor":[1,0,0,1]},"alphaMode":"BLEND"}],
            "accessors":[{"bufferView":0,"componentType":5126,"count":3,"type":"VEC3"},{"bufferView":1,"componentType":5123,"count":3,"type":"SCALAR"},
              {"bufferView":2,"componentType":5126,"count":1,"type":"SCALAR"},{"bufferView":3,"componentType":5126,"count":1,"type":"VEC3"}],
            "bufferViews":[{"buffer":0,"byteOffset":0,"byteLength":36},{"buffer":0,"byteOffset":36,"byteLength":6},
              {"buffer":0,"byteOffset":44,"byteLength":4},{"buffer":0,"byteOffset":48,"byteLength":12}],
            "buffers":[{"byteLength":60}],
            "animations":[{"name":"idle","samplers":[{"input":2,"output":3}],"channels":[{"sampler":0,"target":{"node":0,"path":"translation"}}]}]}"""
        // GLB chunks are 4-byte aligned, so the JSON is padded with spaces.
        while (json.length % 4 != 0) json += " "
        val bin = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN)
        floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f).forEach { bin.putFloat(it) }
        shortArrayOf(0, 1, 2, 0).forEach { bin.putShort(it) }
        bin.putFloat(0f).putFloat(0f).putFloat(1f).putFloat(0f)
        // The 20 is the 12-byte file header plus the JSON chunk's 8-byte header; the binary chunk
        // adds its own 8.
        val out = ByteBuffer.allocate(20 + json.length + 8 + 60).order(ByteOrder.LITTLE_ENDIAN)
        // The fields in order are the magic value, version 2 and total length, then the JSON
        // chunk's length and type.
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity()).putInt(json.length).putInt(0x4E4F534A).put(json.toByteArray())
        out.putInt(60).putInt(0x004E4942).put(bin.array())
        return out.array()
    }

    @Test
    fun glbModelFillsTheOverlaysNodesAndDrawItems() {
        val meter = ExposureMeter()
        // Anchored to the head with offset (0, 2, 0), a 90° turn about z, scale 0.01 and the idle
        // clip.
        val anchor = ModelAnchor("hat.glb", "head", doubleArrayOf(0.0, 2.0, 0.0), doubleArrayOf(0.0, 0.0, 90.0), 0.01, "", "", "idle", true)
        ModelLoader.load(meter, listOf(anchor to glb()))
        val node = meter.nodes.single()
        val item = meter.drawItems.single()
        // The draw item points back at the node that poses it.
        assertSame(node, item.skinNode)
        assertEquals(3, item.vertexCount)
        assertEquals(3, item.indexCount)
        // The colour comes from the material's baseColorFactor.
        assertArrayEquals(floatArrayOf(1f, 0f, 0f, 1f), item.color, 0f)
        assertEquals("BLEND", item.material.alphaMode)
        // Rigid primitive: one joint matrix (3×4) and the two vec4s of morph weights.
        assertEquals(12, item.jointMatrices.size)
        assertEquals(8, item.morphWeights.size)
        // The idle clip loops on the node; the placement turns x onto y and lifts by the offset.
        assertEquals(0, node.index)
        assertTrue(meter.isAnimated)
        // node.matrix is column-major: element 1 is the y of the x axis, and element 13 is the y
        // translation.
        assertEquals(1.0, node.matrix[1], 1e-9)
        assertEquals(2.0, node.matrix[13], 1e-9)
    }
}
