/*
 * Builds a look's GPU state in a fixed order: programs and the fallback texture, the one-time
 * depth program and face buffers, then per model a SoftBody node, an optional clip trigger, its
 * textures and one interleaved vertex and index buffer per mesh primitive. The previous look's
 * item buffers and textures are deleted first, and the meter's node, item and trigger lists are
 * replaced only at the end. Every GLES20 call needs a current GL context.
 */
package app.effects

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * GPU side of a look's 3D models: [ModelParser] keeps no vertex data, so each GLB's JSON and BIN
 * chunks are read again here for the primitives' attributes and indices. Fills [ExposureMeter]'s
 * programs, nodes, draw items and clip triggers; runs on the render thread.
 */
internal object ModelLoader {
    /** Floats per vertex of the skinned layout ExposureMeter draws (position, normal, uv, joints, weights). */
    private const val VERTEX_FLOATS = 16

    /**
     * Each pair's position in models becomes the model index stored in its DrawItems and paired
     * with its clip trigger.
     */
    fun load(meter: ExposureMeter, models: List<Pair<ModelAnchor, ByteArray>>) {
        // Programs come from the creator's sources; without them the items stay undrawn.
        if (meter.shaderSources != null) {
            meter.getOrCreateProgram("lit", false)?.let {
                // copyInto overwrites the meter's attribute arrays in place and putAll merges into
                // its uniform maps; a null program changes nothing.
                meter.litProgram = it.program; it.attribs.copyInto(meter.litAttribs); meter.litUniforms.putAll(it.uniforms)
                // Unskinned material items share the lit program's 32-byte layout and uniforms.
                meter.overlayProgram = it.program; it.attribs.copyInto(meter.overlayAttribs); meter.overlayUniforms.putAll(it.uniforms)
            }
            meter.getOrCreateProgram("skin", false)?.let {
                meter.skinProgram = it.program; it.attribs.copyInto(meter.skinAttribs); meter.skinUniforms.putAll(it.uniforms)
                meter.fallbackProgram = it.program; it.attribs.copyInto(meter.defaultAttribs); meter.defaultUniforms.putAll(it.uniforms)
            }
        }
        if (meter.defaultTexture == 0) meter.defaultTexture = Errors.createTexture(1, 1)
        // The depth prepass: flat-colour program, and the canonical face triangulated once, its points the
        // static head occluder and the start of the per-frame face points buffer.
        meter.depthShaderSources?.takeIf { meter.depthProgram == 0 }?.let { (vertex, fragment) ->
            meter.depthProgram = Errors.linkProgram(vertex, fragment)
            meter.depthPositionAttrib = GLES20.glGetAttribLocation(meter.depthProgram, "aPosition")
            meter.depthMvpLocation = GLES20.glGetUniformLocation(meter.depthProgram, "uMvp")
            meter.colorLocation = GLES20.glGetUniformLocation(meter.depthProgram, "uColor")
        }
        // Skipped once indexCount is set, so the face buffers are built only on the first load
        // that has face points.
        meter.facePoints?.takeIf { meter.indexCount == 0 }?.let { points ->
            val triangles = faceTriangles(points)
            // Four bytes per float; put writes through a float view, leaving the byte buffer's own
            // position at 0 for glBufferData.
            val positions = ByteBuffer.allocateDirect(points.size * 4).order(ByteOrder.nativeOrder()).apply { asFloatBuffer().put(points) }
            meter.vertexBuffer = upload(GLES20.GL_ARRAY_BUFFER, positions, GLES20.GL_DYNAMIC_DRAW)
            meter.morphVertexBuffer = upload(GLES20.GL_ARRAY_BUFFER, positions)
            // Both meshes index the same 468 points, so they share one index buffer.
            meter.indexBuffer = upload(GLES20.GL_ELEMENT_ARRAY_BUFFER, ByteBuffer.allocateDirect(triangles.size * 2).order(ByteOrder.nativeOrder()).apply { asShortBuffer().put(triangles) })
            meter.morphIndexBuffer = meter.indexBuffer
            meter.indexCount = triangles.size
            meter.morphIndexCount = triangles.size
        }
        // The last look's item buffers and textures are freed first.
        GLES20.glDeleteBuffers(meter.drawItems.size * 2, meter.drawItems.flatMap { listOf(it.vertexBuffer, it.indexBuffer) }.toIntArray(), 0)
        // Items of one model can share an image texture, so ids are made distinct before deletion;
        // 0, meaning no texture, is left out.
        meter.drawItems.map { it.texture }.filter { it != 0 }.distinct().let { GLES20.glDeleteTextures(it.size, it.toIntArray(), 0) }
        val nodes = ArrayList<SoftBody>()
        val items = ArrayList<DrawItem>()
        val triggers = ArrayList<Pair<Triple<SoftBody, Int, Double>, Int>>()
        for ((index, entry) in models.withIndex()) {
            val (anchor, bytes) = entry
            // Parsing first validates the header and chunk bounds, so the unchecked offset reads
            // below stay inside the array.
            val model = ModelParser.parse(bytes)
            val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // JSON length at byte 12 and text from byte 20; the BIN chunk's length sits at binAt,
            // its data 8 bytes later.
            val jsonLen = le.getInt(12)
            val root = JsonParser(String(bytes, 20, jsonLen, Charsets.UTF_8)).parse() as Map<*, *>
            val binAt = 20 + jsonLen
            // slice makes absolute reads count from the BIN data's first byte; the order is set
            // again because a slice starts big-endian.
            val bin = if (binAt + 8 <= bytes.size) ByteBuffer.wrap(bytes, binAt + 8, le.getInt(binAt)).slice().order(ByteOrder.LITTLE_ENDIAN)
                else ByteBuffer.allocate(0)
            // Clip names in file order, so indexOf gives a clip index, or -1 when no clip has that
            // name, as when animation and idleClip are both null.
            val clips = model.animations.map { it.name }
            // The node loops its animation clip when the look asks for a loop (ModelAnchor.visible holds animLoop).
            val node = SoftBody(model, DoubleArray(3) { anchor.offset.getOrElse(it) { 0.0 } }, anchor.scale,
                rotationMatrix(anchor.rotation), clips.indexOf(anchor.animation ?: anchor.idleClip), anchor.visible)
            nodes.add(node)
            // Only a playClip that resolves to a clip adds a trigger; crossfadeMs 250 becomes 0.25
            // seconds.
            anchor.playClip?.let { clips.indexOf(it) }?.takeIf { it >= 0 }?.let { triggers.add(Pair(Triple(node, it, anchor.crossfadeMs / 1000.0), index)) }
            // A decode or upload failure becomes texture 0, the no-texture value, instead of
            // aborting the load.
            val images = model.images.map { runCatching { ExposureMeter.createTexture(PngDecoder.decode(it, 2048)) }.getOrDefault(0) }
            // Links are per mesh primitive, in pack order; a pack's primitives are its mesh's entries.
            val seen = HashMap<Int, Int>()
            for ((linkIndex, link) in node.links.withIndex()) {
                val pack = model.packs[link.v0]
                // merge stores how many links of this pack were seen, so minus one is the
                // primitive's position: links to packs 2, 2, 5 get 0, 1, 0.
                val primIndex = seen.merge(link.v0, 1) { a, b -> a + b }!! - 1
                val prim = (model.pointGroups[pack.mesh].entries as List<*>)[primIndex] as Map<*, *>
                val attrs = prim["attributes"] as Map<*, *>
                // A primitive without positions makes no item, but the counter above has already
                // advanced, so later primitives of the pack still match.
                val pos = accessor(root, bin, attrs["POSITION"]) ?: continue
                val count = pos.size / 3
                val normal = accessor(root, bin, attrs["NORMAL"])
                val uv = accessor(root, bin, attrs["TEXCOORD_0"])
                val joints = accessor(root, bin, attrs["JOINTS_0"])
                val weights = accessor(root, bin, attrs["WEIGHTS_0"])
                // Interleaved layout per vertex: position at 0, normal at 3, uv at 6, joints at 8,
                // weights at 12, 64 bytes in all.
                val vertices = FloatArray(count * VERTEX_FLOATS)
                for (v in 0 until count) {
                    val o = v * VERTEX_FLOATS
                    for (c in 0 until 3) vertices[o + c] = pos[v * 3 + c]
                    for (c in 0 until 3) vertices[o + 3 + c] = normal?.get(v * 3 + c) ?: if (c == 2) 1f else 0f
                    for (c in 0 until 2) vertices[o + 6 + c] = uv?.get(v * 2 + c) ?: 0f
                    // A rigid primitive takes joint 0 (its node's matrix) with full weight.
                    for (c in 0 until 4) vertices[o + 8 + c] = joints?.get(v * 4 + c) ?: 0f
                    for (c in 0 until 4) vertices[o + 12 + c] = weights?.get(v * 4 + c) ?: if (c == 0) 1f else 0f
                }
                // Without an index accessor the vertices are drawn in order: count 3 gives 0, 1,
                // 2.
                val indices = accessor(root, bin, prim["indices"])?.let { f -> IntArray(f.size) { f[it].toInt() } } ?: IntArray(count) { it }
                val material = material(root, prim["material"])
                // textureIndex is -1 when the material names none; getOrNull then yields null and
                // the item gets texture 0.
                val textureSource = ((list(root, "textures").getOrNull(material.textureIndex) as? Map<*, *>)?.get("source") as? Number)?.toInt()
                val item = DrawItem(index, linkIndex, 0, FloatArray(4) { material.color[it].toFloat() }, material,
                    textureSource?.let { images.getOrNull(it) } ?: 0, 0)
                item.skinNode = node
                item.params = anchor.material
                item.opacityApplies = true
                item.vertexCount = count
                item.indexCount = indices.size
                // Twelve floats per joint matrix and at least one: a 20-joint skin gets 240
                // floats, a link naming no skin 12.
                item.jointMatrices = FloatArray(12 * maxOf(1, model.skins.getOrNull(link.v1)?.jointIndices?.size ?: 1))
                // The skinned pass uploads two vec4s of morph weights.
                item.morphWeights = FloatArray(8)
                item.vertexBuffer = upload(GLES20.GL_ARRAY_BUFFER, ByteBuffer.allocateDirect(vertices.size * 4).order(ByteOrder.nativeOrder()).apply { asFloatBuffer().put(vertices) })
                // Four bytes per index here, unlike the face's 16-bit buffer, since glTF indices
                // may exceed the short range.
                item.indexBuffer = upload(GLES20.GL_ELEMENT_ARRAY_BUFFER, ByteBuffer.allocateDirect(indices.size * 4).order(ByteOrder.nativeOrder()).apply { asIntBuffer().put(indices) })
                items.add(item)
            }
        }
        meter.nodes = nodes
        meter.drawItems = items
        meter.physicsItems = triggers
        meter.animated = nodes.any { it.model.animations.isNotEmpty() }
        meter.resetSkinState()
    }

    /**
     * Creates one buffer, fills it with the whole of data (capacity, not remaining), unbinds
     * target and returns the new id.
     */
    private fun upload(target: Int, data: ByteBuffer, usage: Int = GLES20.GL_STATIC_DRAW): Int {
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        GLES20.glBindBuffer(target, ids[0])
        GLES20.glBufferData(target, data.capacity(), data, usage)
        GLES20.glBindBuffer(target, 0)
        return ids[0]
    }

    /**
     * Delaunay triangles (Bowyer-Watson, counter-clockwise) of the points' x, y: the canonical face
     * seen from the front is a height field, so these cover its surface. 16-bit indices.
     */
    fun faceTriangles(xyz: FloatArray): ShortArray {
        val n = xyz.size / 3
        // Three extra points far outside the face span the starting triangle; what touches them is dropped.
        val x = DoubleArray(n + 3) { if (it < n) xyz[it * 3].toDouble() else doubleArrayOf(-1e5, 1e5, 0.0)[it - n] }
        val y = DoubleArray(n + 3) { if (it < n) xyz[it * 3 + 1].toDouble() else doubleArrayOf(-1e5, -1e5, 1e5)[it - n] }
        // The starting triangle n, n+1, n+2 uses (-1e5, -1e5), (1e5, -1e5), (0, 1e5),
        // counter-clockwise.
        var triangles = listOf(intArrayOf(n, n + 1, n + 2))
        for (p in 0 until n) {
            // For a counter-clockwise triangle the determinant is positive exactly when p lies
            // inside its circumcircle.
            val (bad, keep) = triangles.partition { (a, b, c) ->
                val ax = x[a] - x[p]; val ay = y[a] - y[p]; val bx = x[b] - x[p]; val by = y[b] - y[p]; val cx = x[c] - x[p]; val cy = y[c] - y[p]
                (ax * ax + ay * ay) * (bx * cy - cx * by) + (bx * bx + by * by) * (cx * ay - ax * cy) + (cx * cx + cy * cy) * (ax * by - bx * ay) > 0
            }
            // p lies in the circumcircle of each bad triangle; their outline's edges (those not shared) fan to p.
            val edges = bad.flatMap { t -> List(3) { t[it] to t[(it + 1) % 3] } }
            // An edge shared by two bad triangles appears in both directions and is dropped;
            // outline edges stay counter-clockwise around p.
            triangles = keep + edges.filter { (a, b) -> (b to a) !in edges }.map { (a, b) -> intArrayOf(a, b, p) }
        }
        // Triangles still touching an extra point are dropped.
        return triangles.filter { t -> t.all { it < n } }.flatMap { t -> t.map { it.toShort() } }.toShortArray()
    }

    /** Row-major 3×3 from XYZ Euler degrees (R = Rz·Ry·Rx), as MatrixMath.buildTransform reads it. */
    fun rotationMatrix(deg: DoubleArray): DoubleArray {
        // Missing angles count as 0; for (0, 0, 90) the rows are (0, -1, 0), (1, 0, 0), (0, 0, 1),
        // turning x onto y.
        val (x, y, z) = DoubleArray(3) { Math.toRadians(deg.getOrElse(it) { 0.0 }) }
        val cx = Math.cos(x); val sx = Math.sin(x); val cy = Math.cos(y); val sy = Math.sin(y); val cz = Math.cos(z); val sz = Math.sin(z)
        return doubleArrayOf(
            cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
            sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
            -sy, cy * sx, cy * cx)
    }

    private fun material(root: Map<*, *>, ref: Any?): MaterialSettings {
        // A missing, non-numeric or out-of-range material reference gives the default
        // MaterialSettings.
        val m = list(root, "materials").getOrNull((ref as? Number)?.toInt() ?: -1) as? Map<*, *> ?: return MaterialSettings()
        val pbr = m["pbrMetallicRoughness"] as? Map<*, *> ?: emptyMap<Any, Any>()
        fun nums(v: Any?, def: DoubleArray) = (v as? List<*>)?.let { l -> DoubleArray(l.size) { (l[it] as Number).toDouble() } } ?: def
        return MaterialSettings(
            nums(pbr["baseColorFactor"], doubleArrayOf(1.0, 1.0, 1.0, 1.0)),
            (pbr["metallicFactor"] as? Number)?.toDouble() ?: 1.0,
            (pbr["roughnessFactor"] as? Number)?.toDouble() ?: 1.0,
            ((pbr["baseColorTexture"] as? Map<*, *>)?.get("index") as? Number)?.toInt() ?: -1,
            m["alphaMode"] as? String ?: "OPAQUE",
            (m["alphaCutoff"] as? Number)?.toDouble() ?: 0.5,
            m["doubleSided"] == true,
            nums(m["emissiveFactor"], doubleArrayOf(0.0, 0.0, 0.0)),
        )
    }

    /** An accessor's elements as floats (normalised integers scaled to 0..1), or null when absent. */
    private fun accessor(root: Map<*, *>, bin: ByteBuffer, ref: Any?): FloatArray? {
        val a = list(root, "accessors").getOrNull((ref as? Number)?.toInt() ?: return null) as? Map<*, *> ?: return null
        // Components per element; an unknown type gives null like a missing accessor.
        val width = when (a["type"]) { "SCALAR" -> 1; "VEC2" -> 2; "VEC3" -> 3; "VEC4" -> 4; "MAT4" -> 16; else -> return null }
        val type = (a["componentType"] as Number).toInt()
        // Bytes per component: 1 for 5120 and 5121, 2 for 5122 and 5123, 4 for the rest.
        val size = when (type) { 5120, 5121 -> 1; 5122, 5123 -> 2; else -> 4 }
        val count = (a["count"] as Number).toInt()
        // An accessor without a bufferView reads as all zeros.
        val view = list(root, "bufferViews").getOrNull((a["bufferView"] as? Number)?.toInt() ?: return FloatArray(width * count)) as Map<*, *>
        val start = ((view["byteOffset"] as? Number)?.toInt() ?: 0) + ((a["byteOffset"] as? Number)?.toInt() ?: 0)
        // Without byteStride elements are packed: a float VEC3 has stride 12, so element 4 is read
        // at start + 12 + 4.
        val stride = (view["byteStride"] as? Number)?.toInt() ?: (width * size)
        val norm = a["normalized"] == true
        return FloatArray(width * count) {
            val at = start + (it / width) * stride + (it % width) * size
            when (type) {
                5126 -> bin.getFloat(at)
                // Unsigned types are masked before conversion; normalised bytes divide by 255,
                // shorts by 65535.
                5121 -> (bin.get(at).toInt() and 0xFF).toFloat().let { v -> if (norm) v / 255f else v }
                5123 -> (bin.getShort(at).toInt() and 0xFFFF).toFloat().let { v -> if (norm) v / 65535f else v }
                // Unsigned ints are widened through Long and never normalised.
                5125 -> (bin.getInt(at).toLong() and 0xFFFFFFFFL).toFloat()
                // Signed normalised values are clamped at -1, since -128 / 127 falls below it.
                5120 -> bin.get(at).toFloat().let { v -> if (norm) maxOf(v / 127f, -1f) else v }
                else -> bin.getShort(at).toFloat().let { v -> if (norm) maxOf(v / 32767f, -1f) else v }
            }
        }
    }

    /**
     * An absent or non-array entry reads as empty.
     */
    private fun list(obj: Map<*, *>, key: String): List<*> = obj[key] as? List<*> ?: emptyList<Any>()
}
