/*
 * Draws quads grouped into up to four layers, each backed by one 2D array texture. uploadLayers
 * turns each layer's frame sequences into an array texture, skipping the upload when the frame
 * lists are the same instances as last time, and builds a RegionTracker from the selected layers.
 * The caller fills vertices or transforms and sets count. draw, called directly or through
 * copyTransforms, then streams count quads into the vertex buffer and issues one indexed draw per
 * region, using that layer's blend mode and texture. program, the buffers and the locations are
 * public fields that must be set before draw.
 */
package app.effects

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

class TextureBatch {
    var program = 0
    var vertexBuffer = 0
    var indexBuffer = 0
    var positionAttrib = -1
    var texCoordAttrib = -1
    var colorAttrib = -1
    var extraAttrib = -1
    var sampler = -1
    var blendAmountUniform = -1
    var count = 0
    /**
     * Staging for up to MAX_STICKERS quads; draw uploads only the first count quads.
     */
    val vertices = FloatArray(MAX_STICKERS * STICKER_FLOATS)
    val colors = FloatArray(MAX_STICKERS * STICKER_FLOATS)
    /**
     * Direct, native-order buffer of matching size, as glBufferSubData requires.
     */
    val vertexFloats = ByteBuffer.allocateDirect(vertices.size * 4)
        .order(ByteOrder.nativeOrder())
        .asFloatBuffer()
    /**
     * One array texture handle per selected layer, and zero where there is none.
     */
    val textures = IntArray(4)
    /**
     * Identity keys of the cells lists last uploaded, compared with === to detect changes.
     */
    var cachedLayers: List<Any?> = emptyList()
    var layers: List<StickerConfig> = emptyList()
    var layerSources: List<StickerConfig>? = null
    var drawPlan: RegionTracker? = null
    /**
     * Double-precision staging that copyTransforms narrows into vertices.
     */
    val transforms = DoubleArray(MAX_STICKERS * STICKER_FLOATS)

    /**
     * Keeps at most the first four layers and re-uploads textures only when their cells lists
     * differ by identity. It always rebuilds the draw plan and resets count to 0, so quads must be
     * refilled before the next draw.
     */
    fun uploadLayers(newLayers: List<StickerConfig>, deleteOld: Boolean) {
        val selected = newLayers.take(4)
        val cellKey = selected.map { it.cells }
        // Textures are rebuilt unless every layer still holds the very same frame list instance.
        val unchanged = cellKey.size == cachedLayers.size && cellKey.indices.all { cellKey[it] === cachedLayers[it] }
        if (!unchanged) {
            // Old handles are deleted only when deleteOld is set; in either case the slots are
            // zeroed below.
            if (deleteOld) {
                for (index in cachedLayers.indices) {
                    if (textures[index] != 0) GLES20.glDeleteTextures(1, textures, index)
                }
            }
            textures.fill(0)
            // An alignment of 1 lets RGBA rows of any width upload tightly packed; it is set back
            // to 4 afterwards.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
            var layerIndex = 0
            for (layer in selected) {
                val frames = layer.cells
                val ids = IntArray(1)
                GLES20.glGenTextures(1, ids, 0)
                val handle = ids[0]
                GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, handle)
                // Each frame sequence is one slice holding one image per mip level. The level
                // count comes from the first sequence and the size from its first image, and
                // storage is fixed, so every sequence needs at least that many levels and matching
                // sizes.
                val levels = frames[0].size
                GLES30.glTexStorage3D(
                    GLES30.GL_TEXTURE_2D_ARRAY, levels, GLES30.GL_RGBA8,
                    frames[0][0].width, frames[0][0].height, frames.size
                )
                for (level in 0 until levels) {
                    var slice = 0
                    for (sequence in frames) {
                        val image = sequence[level]
                        // Each image is copied into a fresh direct buffer and rewound before
                        // upload.
                        val pixels = ByteBuffer.allocateDirect(image.pixels.size)
                            .order(ByteOrder.nativeOrder())
                            .put(image.pixels)
                        pixels.position(0)
                        GLES30.glTexSubImage3D(
                            GLES30.GL_TEXTURE_2D_ARRAY, level, 0, 0, slice++,
                            image.width, image.height, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels
                        )
                    }
                }
                // Caps sampling at the last uploaded level, so mipmapped filtering reads only
                // levels that were filled.
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES30.GL_TEXTURE_MAX_LEVEL, levels - 1)
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
                GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, 0)
                textures[layerIndex++] = handle
            }
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
            cachedLayers = cellKey
        }
        layers = selected
        layerSources = newLayers
        drawPlan = if (selected.isEmpty()) null else RegionTracker(selected)
        count = 0
    }

    /**
     * Narrows the first count quads (count * 40 values) of transforms into vertices, then draws
     * them.
     */
    fun copyTransforms(opacity: Float) {
        var i = 0
        val limit = count * STICKER_FLOATS
        while (i < limit) {
            vertices[i] = transforms[i].toFloat()
            i += 1
        }
        draw(vertices, opacity)
    }

    /**
     * Returns without touching GL state when there is no plan or there are no quads. Otherwise it
     * uploads count quads to the start of vertexBuffer, which must already be allocated large
     * enough, then draws each non-empty region. The region index also serves as the index into
     * layers and textures.
     */
    fun draw(vertexData: FloatArray, opacity: Float) {
        val plan = drawPlan ?: return
        if (count == 0) return
        GLES20.glUseProgram(program)
        vertexFloats.position(0)
        vertexFloats.put(vertexData, 0, count * STICKER_FLOATS)
        vertexFloats.position(0)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        // Byte size is count * 40 floats * 4; for example, 10 quads upload 1600 bytes.
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, count * STICKER_FLOATS * 4, vertexFloats)
        GLES20.glEnableVertexAttribArray(positionAttrib)
        // Offsets of 0, 8, 16 and 32 bytes follow the 2+2+4+2 float layout.
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 0)
        GLES20.glEnableVertexAttribArray(texCoordAttrib)
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 8)
        GLES20.glEnableVertexAttribArray(colorAttrib)
        GLES20.glVertexAttribPointer(colorAttrib, 4, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 16)
        GLES20.glEnableVertexAttribArray(extraAttrib)
        GLES20.glVertexAttribPointer(extraAttrib, 2, GLES20.GL_FLOAT, false, VERTEX_STRIDE, 32)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform1i(sampler, 0)
        for (layer in 0 until plan.regionCount) {
            val regionSize = plan.regionQuadCount[layer]
            if (regionSize == 0) continue
            val sticker = layers[layer]
            if (sticker.blend == "add") {
                // Additive layers add color, and other layers use premultiplied over. In both
                // modes the alpha factors ZERO, ONE leave destination alpha unchanged.
                GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE, GLES20.GL_ZERO, GLES20.GL_ONE)
            } else {
                GLES20.glBlendFuncSeparate(
                    GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE
                )
            }
            // Screen-anchored layers always get 1. Other layers get opacity, with zero, negative
            // or NaN opacity sent as 0.
            GLES20.glUniform1f(blendAmountUniform, if (sticker.anchor == "screen") 1f else if (opacity > 0f) opacity else 0f)
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textures[layer])
            // Offset is in bytes of unsigned shorts, so a region starting at quad 3 begins at 3 *
            // 6 * 2 = 36.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, regionSize * INDICES_PER_STICKER, GLES20.GL_UNSIGNED_SHORT, plan.regionFirstQuad[layer] * INDICES_PER_STICKER * 2)
        }
        // Unbinds the texture and buffers and disables blending and the attributes, so later
        // passes start from default state.
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, 0)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glDisableVertexAttribArray(positionAttrib)
        GLES20.glDisableVertexAttribArray(texCoordAttrib)
        GLES20.glDisableVertexAttribArray(colorAttrib)
        GLES20.glDisableVertexAttribArray(extraAttrib)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    companion object {
        private const val MAX_STICKERS = 256
        // Four vertices of ten floats each per sticker.
        private const val STICKER_FLOATS = 40
        // Byte stride of one vertex: position, tex coord, color and extra (10 floats).
        private const val VERTEX_STRIDE = 40
        /**
         * Two triangles per quad.
         */
        private const val INDICES_PER_STICKER = 6
    }

}
