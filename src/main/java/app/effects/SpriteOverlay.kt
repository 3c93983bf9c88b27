package app.effects

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Output overlay of textured sprites, one texture array (frames as slices) per sprite texture:
 * the placed layer sprites (applyEffect, mapped into the cropped output) and the face game's
 * quads (drawLandmarks). Quads are 4 corners of x, y, u, v in 0..1 output space, y up.
 */
class SpriteOverlay(count: Int) {
    var game: FaceGameSim? = null
    val landmarkBuffers = LandmarkBuffers()
    /** Placed quad of each sprite texture in frame space, as FaceGameSim.addSprite reads it. */
    val spritePositions = FloatArray(count * 16)
    val spriteVisible = BooleanArray(count)
    /** Mip level each placed sprite draws at. */
    val spriteSizes = FloatArray(count)
    /** Opacity of each placed sprite. */
    val spriteAngles = FloatArray(count)
    val spriteTypes = arrayOfNulls<SpreadRange>(count)
    /** Texture array of each sprite texture; 0 = not loaded, nothing drawn. */
    val textures = IntArray(count)
    var vertexSource = ""
    var fragmentSource = ""
    var program = 0
    var positionLoc = -1
    var texCoordLoc = -1
    var samplerLoc = -1
    var frameLoc = -1
    var lodLoc = -1
    var alphaLoc = -1
    var drawCount = 0
    private val quad = FloatArray(16)
    private val quadBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** Draws every visible placed sprite, mapped into the crop given by scale and offset. */
    fun applyEffect(width: Int, height: Int, flipX: Boolean, scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float) {
        GLES20.glViewport(0, 0, width, height)
        for (i in spriteVisible.indices) {
            if (!spriteVisible[i] || textures[i] == 0) continue
            for (k in 0 until 16 step 4) {
                val x = spritePositions[i * 16 + k]
                quad[k] = ((if (flipX) 1f - x else x) - offsetX) / scaleX
                quad[k + 1] = (spritePositions[i * 16 + k + 1] - offsetY) / scaleY
                quad[k + 2] = spritePositions[i * 16 + k + 2]
                quad[k + 3] = spritePositions[i * 16 + k + 3]
            }
            drawQuad(textures[i], 0, spriteSizes[i], spriteAngles[i])
        }
    }

    /** Draws the first [buffers].count quads with their texture, frame (-1 = first), opacity and level. */
    fun drawLandmarks(buffers: LandmarkBuffers) {
        for (n in 0 until buffers.count) {
            val texture = textures.getOrElse(buffers.textures[n]) { 0 }
            if (texture == 0) continue
            System.arraycopy(buffers.vertices, n * 16, quad, 0, 16)
            drawQuad(texture, maxOf(0, buffers.frames[n]), buffers.lods[n], buffers.alphas[n])
        }
    }

    private fun drawQuad(texture: Int, frame: Int, lod: Float, alpha: Float) {
        if (program == 0) {
            program = Errors.linkProgram(vertexSource, fragmentSource)
            positionLoc = GLES20.glGetAttribLocation(program, "aPosition")
            texCoordLoc = GLES20.glGetAttribLocation(program, "aTexCoord")
            samplerLoc = GLES20.glGetUniformLocation(program, "uTex")
            frameLoc = GLES20.glGetUniformLocation(program, "uFrame")
            lodLoc = GLES20.glGetUniformLocation(program, "uLod")
            alphaLoc = GLES20.glGetUniformLocation(program, "uAlpha")
        }
        GLES20.glUseProgram(program)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        quadBuffer.position(0)
        quadBuffer.put(quad)
        quadBuffer.position(0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, quadBuffer)
        quadBuffer.position(2)
        GLES20.glEnableVertexAttribArray(texCoordLoc)
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 16, quadBuffer)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, texture)
        GLES20.glUniform1i(samplerLoc, 0)
        GLES20.glUniform1f(frameLoc, frame.toFloat())
        GLES20.glUniform1f(lodLoc, lod)
        GLES20.glUniform1f(alphaLoc, alpha)
        // Premultiplied sprites over the output; destination alpha is kept.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ZERO, GLES20.GL_ONE)
        // Corners are in bit order (bit 0 right, bit 1 bottom), which is strip order.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(texCoordLoc)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, 0)
        drawCount++
    }
}
