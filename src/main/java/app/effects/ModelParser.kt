/*
 * Validates a GLB while reading it, throwing ModelParseException with code E_MODEL_PARSE at the
 * first bad field, and turns its JSON into nodes, joints, meshes, skins, clips and images. Nodes
 * are walked first to find each one's parent; skins, animations and images read their data through
 * one Accessors over a copy of the BIN chunk. Primitive maps are kept raw, and ModelLoader reads
 * vertex data from them itself.
 */
package app.effects

import com.gravix.effects.ModelParseException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads binary glTF 2.0 (GLB): header, JSON chunk, optional BIN chunk, into a [ColorParams]. */
object ModelParser {
    fun parse(bytes: ByteArray): ColorParams {
        // Twenty bytes cover three header ints plus the JSON chunk's length and type.
        if (bytes.size < 20) fail("too short for a GLB")
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bb.getInt(0) != 0x46546C67) fail("not a GLB (bad magic)")
        if (bb.getInt(4) != 2) fail("GLB version ${bb.getInt(4)} is not supported")
        // The length field is masked to read unsigned, so large values do not turn negative.
        if (bb.getInt(8).toLong() and 0xFFFFFFFFL != bytes.size.toLong()) fail("GLB length does not match the entry")
        val jsonLen = bb.getInt(12)
        // 20L forces Long arithmetic, so a huge jsonLen cannot overflow past the check.
        if (jsonLen <= 0 || 20L + jsonLen > bytes.size || bb.getInt(16) != 0x4E4F534A) fail("first chunk must be JSON")
        val root = JsonParser(String(bytes, 20, jsonLen, Charsets.UTF_8)).parse() as? Map<*, *> ?: fail("JSON chunk is not an object")
        var bin = ByteArray(0)
        val binAt = 20 + jsonLen
        // A BIN chunk is read only when at least its 8 header bytes follow the JSON; fewer
        // trailing bytes are ignored.
        if (binAt + 8 <= bytes.size) {
            val binLen = bb.getInt(binAt)
            if (bb.getInt(binAt + 4) != 0x004E4942 || binLen < 0 || binAt + 8L + binLen > bytes.size) fail("second chunk must be BIN")
            // Copied out so view and accessor offsets count from 0.
            bin = bytes.copyOfRange(binAt + 8, binAt + 8 + binLen)
        }
        val reader = Accessors(root, bin)
        val nodes = list(root, "nodes")
        val parents = IntArray(nodes.size) { -1 }
        for ((i, n) in nodes.withIndex()) for (c in list(n, "children")) {
            // A node named as a child twice, by two parents, or out of range fails; nodes never
            // named keep parent -1.
            val child = int(c, "nodes[$i].children")
            if (child !in parents.indices || parents[child] >= 0) fail("nodes[$i].children names node $child")
            parents[child] = i
        }
        val packs = nodes.mapIndexed { i, n ->
            val m = n as? Map<*, *> ?: fail("nodes[$i] must be an object")
            // null when the node gives a matrix; otherwise 10 numbers: translation, rotation
            // quaternion x y z w, scale.
            val trs = if (m["matrix"] != null) null else doubles(m["translation"], 0.0, 0.0, 0.0) + doubles(m["rotation"], 0.0, 0.0, 0.0, 1.0) + doubles(m["scale"], 1.0, 1.0, 1.0)
            ModelPack(m["name"] as? String ?: "node$i", (m["mesh"] as? Number)?.toInt() ?: -1, trs, (m["skin"] as? Number)?.toInt() ?: -1,
                null, list(m, "children").size, (m["weights"] as? List<*>)?.let { doubles(it) })
        }
        // Runs after packs, whose check already rejects non-object nodes, so this cast holds.
        val joints = nodes.mapIndexed { i, n -> ModelJoint(localMatrix(n as Map<*, *>), parents[i]) }
        val groups = list(root, "meshes").map { mesh ->
            val prims = list(mesh, "primitives")
            // The most morph targets any primitive has; 0 for a mesh without primitives.
            val targets = prims.maxOfOrNull { list(it, "targets").size } ?: 0
            PointGroup((mesh as? Map<*, *>)?.get("name") as? String ?: "", ArrayList(prims.map { Vertex((it as? Map<*, *>)?.let { p -> (p["attributes"] as? Map<*, *>)?.get("JOINTS_0") }) }),
                targets, (mesh as? Map<*, *>)?.get("weights")?.let { doubles(it as List<*>) }, prims)
        }
        val skins = list(root, "skins").mapIndexed { i, s ->
            val ids = list(s, "joints").map { int(it, "skins[$i].joints") }.toIntArray()
            val ibm = ((s as Map<*, *>)["inverseBindMatrices"] as? Number)?.let { reader.floats(it.toInt()) }
            // Without inverseBindMatrices each joint gets an identity: positions 0, 5, 10 and 15
            // of every 16 pass the test.
            ModelSkin(ids, ibm?.let { f -> DoubleArray(f.size) { f[it].toDouble() } } ?: DoubleArray(16 * ids.size) { if (it % 16 % 5 == 0) 1.0 else 0.0 })
        }
        val clips = list(root, "animations").mapIndexed { i, a ->
            val samplers = list(a, "samplers")
            var length = 0.0
            val tracks = list(a, "channels").map { c ->
                val ch = c as Map<*, *>
                val target = ch["target"] as? Map<*, *> ?: fail("animations[$i] channel has no target")
                val sampler = samplers.getOrNull(int(ch["sampler"], "animations[$i].sampler")) as? Map<*, *> ?: fail("animations[$i] names a missing sampler")
                val times = reader.floats(int(sampler["input"], "animations[$i].input"))
                val values = reader.floats(int(sampler["output"], "animations[$i].output"))
                val kind = when (target["path"]) { "translation" -> 0; "rotation" -> 1; "scale" -> 2; "weights" -> 3; else -> fail("animations[$i] path ${target["path"]} is not supported") }
                // The clip length is the last key time of its longest channel.
                if (times.isNotEmpty()) length = maxOf(length, times.last().toDouble())
                // Values per key: 12 rotation values over 3 times gives 4; any interpolation other
                // than STEP is stored as not STEP.
                CurveTrack(times, if (times.isEmpty()) 0 else values.size / times.size, values, sampler["interpolation"] == "STEP", kind, int(target["node"], "animations[$i].node"))
            }
            AnimationClip((a as Map<*, *>)["name"] as? String ?: "animation$i", length, tracks)
        }
        // Images must come from a bufferView; an image without one fails.
        val images = list(root, "images").mapIndexed { i, im -> reader.view(int((im as Map<*, *>)["bufferView"], "images[$i].bufferView")) }
        return ColorParams(packs, joints, groups, skins, clips, images)
    }

    /** A node's local matrix, column-major: its `matrix`, or T·R·S. */
    private fun localMatrix(n: Map<*, *>): DoubleArray {
        (n["matrix"] as? List<*>)?.let { return doubles(it).also { m -> if (m.size != 16) fail("node matrix must have 16 numbers") } }
        // Defaults give identity: no translation, unit quaternion, scale 1.
        val t = doubles(n["translation"], 0.0, 0.0, 0.0); val q = doubles(n["rotation"], 0.0, 0.0, 0.0, 1.0); val s = doubles(n["scale"], 1.0, 1.0, 1.0)
        val (x, y, z, w) = listOf(q[0], q[1], q[2], q[3])
        // Rotation from the quaternion, each column scaled by its axis scale, translation in the
        // last column.
        return doubleArrayOf(
            (1 - 2 * (y * y + z * z)) * s[0], 2 * (x * y + z * w) * s[0], 2 * (x * z - y * w) * s[0], 0.0,
            2 * (x * y - z * w) * s[1], (1 - 2 * (x * x + z * z)) * s[1], 2 * (y * z + x * w) * s[1], 0.0,
            2 * (x * z + y * w) * s[2], 2 * (y * z - x * w) * s[2], (1 - 2 * (x * x + y * y)) * s[2], 0.0,
            t[0], t[1], t[2], 1.0)
    }

    /** Float accessors and buffer views of the BIN chunk. */
    private class Accessors(val root: Map<*, *>, val bin: ByteArray) {
        fun view(index: Int): ByteArray {
            val v = list(root, "bufferViews").getOrNull(index) as? Map<*, *> ?: fail("bufferView $index is missing")
            val off = (v["byteOffset"] as? Number)?.toInt() ?: 0
            val len = int(v["byteLength"], "bufferViews[$index].byteLength")
            // A view past the BIN end fails, so with no BIN chunk only empty views pass.
            if (off < 0 || len < 0 || off + len > bin.size) fail("bufferView $index runs past the BIN chunk")
            return bin.copyOfRange(off, off + len)
        }

        fun floats(index: Int): FloatArray {
            val a = list(root, "accessors").getOrNull(index) as? Map<*, *> ?: fail("accessor $index is missing")
            // Only float accessors are read here; other component types fail.
            if (a["componentType"] != 5126.0) fail("accessor $index must hold floats")
            val width = when (a["type"]) { "SCALAR" -> 1; "VEC2" -> 2; "VEC3" -> 3; "VEC4" -> 4; "MAT4" -> 16; else -> fail("accessor $index type ${a["type"]} is not supported") }
            val count = int(a["count"], "accessors[$index].count")
            val data = view(int(a["bufferView"], "accessors[$index].bufferView"))
            val off = (a["byteOffset"] as? Number)?.toInt() ?: 0
            // 4L keeps the size in Long; elements are read back to back, four bytes apart, from
            // the accessor's offset.
            if (off < 0 || off + 4L * width * count > data.size) fail("accessor $index runs past its bufferView")
            val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            return FloatArray(width * count) { b.getFloat(off + 4 * it) }
        }
    }

    /**
     * null gives a copy of the fallback; with a fallback the list must match its length, so a
     * 3-number rotation fails.
     */
    private fun doubles(v: Any?, vararg fallback: Double): DoubleArray =
        if (v == null) fallback.copyOf() else doubles(v as? List<*> ?: fail("expected an array of numbers")).also { if (fallback.isNotEmpty() && it.size != fallback.size) fail("expected ${fallback.size} numbers") }

    private fun doubles(list: List<*>): DoubleArray = DoubleArray(list.size) { (list[it] as? Number)?.toDouble() ?: fail("expected numbers") }

    private fun int(v: Any?, what: String): Int {
        val d = (v as? Number)?.toDouble() ?: fail("$what must be an integer")
        // 2.0 passes as 2; 2.5 and -1 fail.
        if (d != Math.floor(d) || d < 0) fail("$what must be an integer")
        return d.toInt()
    }

    /**
     * A missing key or non-object reads as empty; a present non-array fails.
     */
    private fun list(obj: Any?, key: String): List<Any?> = when (val v = (obj as? Map<*, *>)?.get(key)) {
        null -> emptyList()
        is List<*> -> v
        else -> fail("$key must be an array")
    }

    /**
     * Returning Nothing lets fail end any expression, such as after ?:.
     */
    private fun fail(message: String): Nothing = throw ModelParseException("E_MODEL_PARSE", message)
}
