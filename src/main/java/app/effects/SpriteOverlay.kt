/*
 * Keeps the GPU textures and per-frame placement of a look's stickers and draws them as
 * premultiplied quads over the output. upload replaces every sticker texture on the GL thread.
 * Each frame, place then works out every sticker's quad, visibility, opacity, mip level and sheet
 * frame from time, triggers and face landmarks. applyEffect draws the placed sprites the face game
 * does not own, and drawLandmarks draws the game's quads from LandmarkBuffers. Both paths go
 * through drawQuad, which links the shader from vertexSource and fragmentSource on first use, so
 * those sources must be set before anything is drawn.
 */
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
    val spriteLods = FloatArray(count)
    /** Opacity of each placed sprite. */
    val spriteAlphas = FloatArray(count)
    /**
     * Base size, frame count and highest mip level of each uploaded texture; null makes place skip
     * that sticker.
     */
    val textureInfo = arrayOfNulls<SpreadRange>(count)
    /** Texture array of each sprite texture; 0 = not loaded, nothing drawn. */
    val textures = IntArray(count)
    /** Sheet frame each placed sprite draws. */
    val spriteFrames = IntArray(count)
    /** Stickers the face game draws itself (its sprites, items and score sheet). */
    val gameOwned = BooleanArray(count)
    /** The look's stickers, in look order: sprite i is sticker i. */
    var stickers: List<StickerSpec> = emptyList()
    /**
     * Trigger state per sticker, kept across frames so toggles remember their last value.
     */
    private val shown = BooleanArray(count)
    /**
     * Fade progress per sticker in 0..1, which place steps toward shown or hidden.
     */
    private val fade = FloatArray(count)
    /**
     * Time at which a "play" sheet last started; it stays negative infinity until the first rising
     * edge.
     */
    private val playStart = DoubleArray(count)
    var vertexSource = ""
    var fragmentSource = ""
    var program = 0
    var positionLoc = -1
    var texCoordLoc = -1
    var samplerLoc = -1
    var frameLoc = -1
    var lodLoc = -1
    var alphaLoc = -1
    /**
     * Counts every quad drawn through either path; nothing here resets it.
     */
    var drawCount = 0
    /**
     * Scratch corners that drawQuad uploads; callers fill them just before each call.
     */
    private val quad = FloatArray(16)
    /**
     * 64 bytes hold 4 corners of 4 floats, in a direct buffer in native order as client-side
     * vertex arrays need.
     */
    private val quadBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /** Draws every visible placed sprite, mapped into the crop given by scale and offset. */
    fun applyEffect(width: Int, height: Int, flipX: Boolean, scaleX: Float, scaleY: Float, offsetX: Float, offsetY: Float) {
        GLES20.glViewport(0, 0, width, height)
        for (i in spriteVisible.indices) {
            // Game-owned stickers are left to the game's own quads, and a zero texture has nothing
            // to draw.
            if (!spriteVisible[i] || gameOwned[i] || textures[i] == 0) continue
            for (k in 0 until 16 step 4) {
                val x = spritePositions[i * 16 + k]
                // Mirrors x when flipped, then maps frame space into the crop; e.g. x 0.5, offset
                // 0.25 and scale 0.5 give 0.5. Texture coordinates pass through unchanged.
                quad[k] = ((if (flipX) 1f - x else x) - offsetX) / scaleX
                quad[k + 1] = (spritePositions[i * 16 + k + 1] - offsetY) / scaleY
                quad[k + 2] = spritePositions[i * 16 + k + 2]
                quad[k + 3] = spritePositions[i * 16 + k + 3]
            }
            drawQuad(textures[i], spriteFrames[i], spriteLods[i], spriteAlphas[i])
        }
    }

    /** Uploads each sticker's frames (mip chains) as one texture array, in place of the last look's. */
    fun upload(list: List<Pair<StickerSpec, List<StickerCell>>>) {
        // glDeleteTextures ignores zero names, so empty entries need no check.
        GLES20.glDeleteTextures(textures.size, textures, 0)
        textures.fill(0)
        textureInfo.fill(null)
        // Stickers beyond the texture count are dropped, which keeps sprite i equal to sticker i.
        stickers = list.take(textures.size).map { it.first }
        // Alignment 1 lets tightly packed rows of any width upload; the default of 4 is restored
        // at the end.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        for ((i, entry) in list.take(textures.size).withIndex()) {
            val frames = entry.second
            // Frame 0's base size and level count define the storage for every slice.
            val base = frames[0][0]
            GLES20.glGenTextures(1, textures, i)
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, textures[i])
            // Storage is immutable, so size, level count and slice count are fixed; each upload
            // therefore creates a new texture.
            GLES30.glTexStorage3D(GLES30.GL_TEXTURE_2D_ARRAY, frames[0].size, GLES30.GL_RGBA8, base.width, base.height, frames.size)
            for ((slice, chain) in frames.withIndex()) for ((level, image) in chain.withIndex()) {
                GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, level, 0, 0, slice, image.width, image.height, 1,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(image.pixels))
            }
            // Trilinear minification blends between levels, matching the fractional level that
            // place computes.
            GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
            GLES20.glTexParameteri(GLES30.GL_TEXTURE_2D_ARRAY, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            // maxLod is the last level index; e.g. a chain of 5 levels gives 4.
            textureInfo[i] = SpreadRange(base.width, base.height, frames.size, frames[0].size - 1)
            // A toggle starts as its "initial" says ("auto" = hidden); the other actions set it each frame.
            shown[i] = entry.first.trigger.initial == "on"
            fade[i] = if (shown[i]) 1f else 0f
            // Negative infinity makes the play tick count infinite, which place turns into frame 0
            // until the first trigger.
            playStart[i] = Double.NEGATIVE_INFINITY
        }
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, 0)
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
    }

    /**
     * Places every sticker for this frame into spritePositions (0..1, y up): screen stickers by
     * their centre and width in frame fractions; face stickers by their first landmark, offset and
     * sized in units of the span between the other two, turned with that pair's line; iris stickers
     * on the iris centre in iris diameters. [face] holds the landmarks in frame pixels (null: no
     * face, only screen stickers show). Each trigger ([on]/[rose]: event states and rising edges in
     * AssetNames.eventNames order) shows or hides its sticker, fading over its fadeMs; "play" runs
     * the sheet once from its first frame, other sheets loop at their rate.
     */
    fun place(timeS: Double, dt: Double, face: FloatArray?, width: Int, height: Int, on: BooleanArray, rose: BooleanArray) {
        for ((i, s) in stickers.withIndex()) {
            // Stickers with no uploaded texture are skipped, and their visibility flags stay as
            // they were.
            val info = textureInfo[i] ?: continue
            // The event's position selects its entry in on and rose.
            val e = AssetNames.eventNames.indexOf(s.trigger.event)
            shown[i] = FaceEvents.shown(s.trigger.action, on[e], rose[e], shown[i])
            // A rising edge restarts a play sheet from this frame's time.
            if (s.trigger.action == "play" && rose[e]) playStart[i] = timeS
            // The fade step is dt over the fade time in ms. E.g. dt 0.016 s over 200 ms gives a
            // step of 0.08, so a full fade takes about 13 frames. A zero or negative value
            // switches at once.
            val step = if (s.trigger.value > 0.0) (dt * 1000 / s.trigger.value).toFloat() else 1f
            fade[i] = if (shown[i]) minOf(1f, fade[i] + step) else maxOf(0f, fade[i] - step)
            var x: Double
            var y: Double
            val unit: Double
            var angle = s.rotation
            if (s.anchor == "screen") {
                x = s.center[0] * width
                y = s.center[1] * height
                // Screen stickers use frame width as their unit, so their center and width are
                // fractions of the frame.
                unit = width.toDouble()
            } else {
                // Without a face, landmark-anchored stickers hide at once and skip the fade.
                if (face == null) {
                    spriteVisible[i] = false
                    continue
                }
                // Landmarks are packed as x, y, z per point.
                fun p(k: Int, c: Int) = face[k * 3 + c].toDouble()
                // Every non-face anchor other than irisLeft takes the iris at 473.
                val iris = if (s.anchor == "irisLeft") 468 else 473
                val (origin, a, b) = if (s.anchor == "face") Triple(s.landmarks[0], s.landmarks[1], s.landmarks[2])
                    else Triple(iris, iris + 3, iris + 1)
                val roll = Math.atan2(p(b, 1) - p(a, 1), p(b, 0) - p(a, 0))
                unit = Math.hypot(p(b, 0) - p(a, 0), p(b, 1) - p(a, 1))
                // Rotates the centre offset by the pair's roll and scales it by unit. E.g. roll 0,
                // unit 100 px and center (0.5, 0) place x 50 px right of the origin.
                x = p(origin, 0) + (s.center[0] * Math.cos(roll) - s.center[1] * Math.sin(roll)) * unit
                y = p(origin, 1) + (s.center[0] * Math.sin(roll) + s.center[1] * Math.cos(roll)) * unit
                angle += Math.toDegrees(roll)
            }
            val halfWidth = s.width * unit / 2
            // Height follows the texture's aspect ratio; e.g. a 256×128 sprite drawn 100 px wide
            // is 50 px tall.
            val halfHeight = halfWidth * info.height / info.width
            val cos = Errors.wave(angle + 90)
            val sin = Errors.wave(angle)
            // Corners in bit order (bit 0 right, bit 1 bottom), as FaceGameSim.addQuad writes them.
            for (corner in 0 until 4) {
                val dx = (if (corner and 1 != 0) 1 else -1) * halfWidth
                val dy = (if (corner and 2 != 0) 1 else -1) * halfHeight
                spritePositions[i * 16 + corner * 4] = ((x + dx * cos - dy * sin) / width).toFloat()
                // Flips y from top-down pixels into the y-up 0..1 space; u and v come straight
                // from the corner bits.
                spritePositions[i * 16 + corner * 4 + 1] = (1 - (y + dx * sin + dy * cos) / height).toFloat()
                spritePositions[i * 16 + corner * 4 + 2] = (corner and 1).toFloat()
                spritePositions[i * 16 + corner * 4 + 3] = (corner shr 1).toFloat()
            }
            // Sprites narrower than half a pixel are hidden.
            spriteVisible[i] = fade[i] > 0f && halfWidth > 0.25
            spriteAlphas[i] = (s.opacity * fade[i]).toFloat()
            // The level is log2(texture width / drawn width), clamped to 0..maxLod; e.g. a 512 px
            // texture drawn 128 px wide samples level 2.
            spriteLods[i] = Math.min(Math.max(0.0, Math.log(info.width / (2 * halfWidth)) / Math.log(2.0)), info.maxLod.toDouble()).toFloat()
            val sheet = s.sheet
            // Play sheets count from their start time, and a non-finite count falls back to 0.
            // Other sheets count from time zero, shifted by phaseMs.
            val ticks = if (s.trigger.action == "play") ((timeS - playStart[i]) * (sheet?.fps ?: 0.0)).takeIf { it.isFinite() } ?: 0.0
                else ((timeS * 1000 + (sheet?.phaseMs ?: 0.0)) / 1000 * (sheet?.fps ?: 0.0))
            // Looping sheets wrap, while play and non-looping sheets hold their last frame; e.g.
            // 25 ticks over 10 frames give frame 5 when looping and 9 otherwise.
            spriteFrames[i] = if (sheet == null || info.frameCount <= 1) 0
                else if (sheet.loop && s.trigger.action != "play") ticks.toInt() % info.frameCount
                else Math.min(ticks.toInt(), info.frameCount - 1)
        }
    }

    /** Draws the first [buffers].count quads with their texture, frame (-1 = first), opacity and level. */
    fun drawLandmarks(buffers: LandmarkBuffers) {
        for (n in 0 until buffers.count) {
            // getOrElse turns an out-of-range texture index into 0, so that quad is skipped.
            val texture = textures.getOrElse(buffers.textures[n]) { 0 }
            if (texture == 0) continue
            System.arraycopy(buffers.vertices, n * 16, quad, 0, 16)
            drawQuad(texture, maxOf(0, buffers.frames[n]), buffers.lods[n], buffers.alphas[n])
        }
    }

    private fun drawQuad(texture: Int, frame: Int, lod: Float, alpha: Float) {
        // The program is linked lazily on the first draw, on the GL thread, and its attribute and
        // uniform locations are cached with it.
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
        // Unbinds any array buffer so the attribute pointers below read from client memory.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        quadBuffer.position(0)
        quadBuffer.put(quad)
        quadBuffer.position(0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 16, quadBuffer)
        // Texture coordinates start 2 floats into each corner; both attributes use a 16-byte
        // stride.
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
        // Undoes blend, attribute and texture state so later passes do not inherit it.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(texCoordLoc)
        GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, 0)
        drawCount++
    }
}
