/*
 * Draws a stylize filter over a camera texture through GLES20 calls into offscreen framebuffers.
 * configure must run before render: it compiles the stylize program for the current mode on
 * demand, plus variant 3 when a key animation is set. It also compiles the work-pass and
 * edge-trail programs and sizes the output, half-resolution work and edge-trail targets. render
 * scales pixel sizes to the frame and advances the key-animation clock. It then runs the optional
 * work passes into textures[1], the optional edge-trail ping-pong and a final full-size pass into
 * outputTexture, which it returns. The dirty flag, pingIndex and the key-clock fields carry state
 * from one frame to the next.
 */
package app.effects

import android.opengl.GLES20
import app.gfx.ShaderDefines
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Renders the stylize filter in up to three steps:
 *   optional half-resolution work passes → optional edge-trail pass → per-mode stylize pass
 */
class StylizeRenderer {

    companion object {
        /**
         * The order here fixes the indices used by render: compileStyleProgram stores the location
         * of uniformNames[i] in styleUniforms[n][i], so u[24] is uHist and u[27] is uFaceKeep; the
         * 28 entries match IntArray(28) and the lookup loop.
         */
        val uniformNames = arrayOf(
            "uScene", "uBase", "uSize", "uBaseTexel", "uStrength", "uLevels", "uInk",
            "uInkStepPx", "uInkColor", "uPixelCellPx", "uHtCellPx", "uHatchPx",
            "uPaperColor", "uClarity", "uSaturation", "uSatSkinKeep", "uEdgeColor",
            "uEdgeColor2", "uEdgeKeep", "uEdgeCore", "uPopDir", "uPopCos", "uPopGrey",
            "uPopSkinKeep", "uHist", "uFaceMask", "uFaceRect", "uFaceKeep")
    }

    /**
     * Shared full-screen quad, created once in configure and bound by every pass through
     * Errors.bindVertexAttribs.
     */
    private var vertexBuffer = 0
    /**
     * Full-size target of the final pass; resizeTargets recreates it whenever the source size
     * changes.
     */
    private var outputTexture = 0
    private var outputFramebuffer = 0

    // Half-resolution work textures for the pre-passes
    private val textures = IntArray(2)
    /**
     * Framebuffers for textures: work pass one draws into index 0, and the result every work path
     * leaves for the stylize pass is in index 1.
     */
    private val framebuffers = IntArray(2)
    /**
     * Size of the output target, used by resizeTargets to detect a change of source size.
     */
    private var width = 0; private var height = 0
    /**
     * Half of width and height rounded up, set only by allocateWorkBuffers; both stay 0 until work
     * buffers exist, which is why render clamps them to 1 before dividing.
     */
    private var workWidth = 0; private var workHeight = 0

    /**
     * Snapshot read by render each frame; configure replaces it.
     */
    private var currentParams = FilterSettings.DEFAULT
    private var lastParams: FilterSettings? = null

    /**
     * Counters only grow; they count programs linked and textures created, not the ones currently
     * alive.
     */
    private var programCount = 0
    private var textureCount = 0
    /**
     * Draw calls issued by the last render call, reset at the start of each frame.
     */
    private var passCount = 0

    /**
     * Recomputed every frame from the settings and the frame size; each has its own lower bound.
     */
    private var pixelCellPx = 1.0
    private var inkStepPx = 2.0
    private var htCellPx = 4.0
    private var hatchPx = 3.0

    // Face mask support
    var faceMaskTexture = 0
    /**
     * Uploaded unchanged as uFaceRect in the face variant (index 7).
     */
    val faceRectDefault = floatArrayOf(0.5f, 0.5f, 0.001f, 0.001f)
    /**
     * Multiplies layers.faceKeep before it is sent as uFaceKeep, so a value of 0 zeroes the face
     * keep.
     */
    var faceStrength = 0f

    // Shader sources
    var vertexShader = ""
    /**
     * Sources must be set before configure, since programs are linked from them there and never
     * relinked once their id is non-zero.
     */
    var mainFragmentSource = ""
    var pass2Source = ""

    var pass1Source = ""
    var edgeSource = ""

    // Compiled stylize programs (index into MODES, or 3 while a key frame shows).
    private val styleProgram = IntArray(8)
    /**
     * One row of 28 locations per variant, indexed like uniformNames.
     */
    private val styleUniforms = Array(8) { IntArray(28) }
    private val styleAttribPos = IntArray(8)
    private val styleAttribTex = IntArray(8)

    // Edge colours (0..5), pop direction (6..7) and pop cone cosines (8..9).
    private val lightVectors = DoubleArray(10)


    /**
     * @param texture   input camera texture ID
     * @param srcWidth  input texture width
     * @param srcHeight input texture height
     * @param time      current frame time in ms (for key animation), or 0
     * @param reset     index-changed flag (restarts the key countdown)
     * @return the texture ID containing the stylized result, or [texture] when nothing is drawn
     */
    fun render(texture: Int, srcWidth: Int, srcHeight: Int, time: Double, reset: Boolean): Int {
        // Read once so the whole frame uses one settings object.
        val params = currentParams
        val mode = params.mode

        // Pixel sizes scale with the larger side relative to 1280 px.
        val refScale = maxOf(srcWidth, srcHeight) / 1280.0

        // Example: a 1920×1080 frame gives refScale 1.5; a threshold of 8 becomes floor(12 + 0.5)
        // = 12 px, and anything rounding below 1 is clamped to 1.
        pixelCellPx = maxOf(1.0, floor(params.threshold * refScale + 0.5))
        inkStepPx = maxOf(2.0, floor(params.scale * refScale + 0.5))
        htCellPx = maxOf(4.0, floor(params.gamma * refScale + 0.5))
        hatchPx = maxOf(3.0, floor(6.0 * refScale + 0.5))

        // Incremented by each draw below; getPassCount reports the total.
        passCount = 0

        // Key animation: the cell size steps down from key.duration in six steps over
        // key.time seconds, after which the key frame ends.
        val key = params.layers.key
        // Stays 0 when no key is set, so every keyCellPx test below then takes the normal path.
        var keyCellPx = 0
        if (key != null) {
            // NaN or infinite times never start or restart the clock.
            val finite = !time.isNaN() && !time.isInfinite()
            // firstFrame is set only by configure for a key named "time", so that key's clock
            // starts on the first finite frame after configuration.
            if (firstFrame && finite) { lastTime = time; firstFrame = false }
            // Other keys restart the clock only on a rising edge of reset; holding reset true
            // restarts it just once.
            if (key.name != "time") {
                if (reset && !prevResetFlag && finite) lastTime = time
                prevResetFlag = reset
            }
            // -1 means the clock has not started yet; keyCellPx then stays at the starting size.
            val elapsed = if (!lastTime.isNaN() && finite) time - lastTime else -1.0
            // lv runs from 0 to 5, because f stays below 1 here. With fromPixelSize 32 and
            // refScale 1 the size is 32·(1/32)^(lv/6), giving 32, 18, 10, 6, 3 and 2 px.
            keyCellPx = run {
                var lv = 0
                if (elapsed >= 0.0) {
                    val f = elapsed / (key.seconds * 1000.0)
                    // Once seconds have passed, the key frame ends with 0.
                    if (f >= 1.0) return@run 0
                    lv = floor(f * 6).toInt()
                }
                val l = key.fromPixelSize
                val v = floor((1.0 / l).pow(lv / 6.0) * l * refScale + 0.5).toInt()
                // Sizes under 2 count as no key frame, so a keyCellPx of 0 always means the key
                // frame is not showing.
                if (v < 2) 0 else v
            }
            // This early return, which draws nothing, is checked only when a key is set.
            if (keyCellPx == 0 && params.isIdle()) return texture
        }

        // Computes only the per-frame lighting values; nothing here draws.
        stylizePass@ run {
            // Edge colours rotate with time; the pop direction and cone come from the layer angles.
            val s0 = if (time > 0.0) time else 0.0
            // The fractional part of the turn count keeps spin in [0, 360). Example: time 1250 ms
            // at spinRate 1 gives 1.25 turns, so spin is 90°.
            val spin = (s0 * params.layers.spinRate / 1000).let { it - floor(it) } * 360.0
            // Each colour is written as three values, starting at offsets 0 and 3, which the
            // stylize pass reads as uEdgeColor and uEdgeColor2.
            Errors.rotateAroundDiagonal(params.layers.edgeColor, spin, lightVectors, 0)
            Errors.rotateAroundDiagonal(params.layers.edgeColor2, spin, lightVectors, 3)
            // Degrees are converted to radians; the pop direction becomes a unit vector in
            // lightVectors 6 and 7.
            val rot = params.layers.popAngle * PI / 180.0
            // Example: a spread of 60° gives an inner cosine of cos(30°) ≈ 0.866 and an outer
            // cosine of cos(45°) ≈ 0.707; minOf caps the outer angle at π.
            val spread = params.layers.popSpread * PI / 180.0
            lightVectors[6] = cos(rot); lightVectors[7] = sin(rot)
            // Outer cone is 15° wider than half the spread.
            lightVectors[8] = cos(minOf(PI, 0.2617993877991494 + spread / 2)); lightVectors[9] = cos(spread / 2)
        }

        // Half-resolution work passes; skipped for mode index 0 and while a key frame shows.
        val sceneTexture: Int
        // Work passes draw at workWidth × workHeight, so render relies on configure having
        // allocated them for this mode.
        if (params.modeIndex() != 0 && keyCellPx == 0) {
            GLES20.glViewport(0, 0, workWidth, workHeight)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

            // Both branches finish in framebuffers[1], so the result is always read from
            // textures[1].
            when (params.modeIndex()) {
                2 -> {
                    // Single pass sampling the full-resolution source.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1])
                    GLES20.glUseProgram(pass2Program)
                    Errors.bindVertexAttribs(pass2Attribs[0], pass2Attribs[1], vertexBuffer)
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
                    GLES20.glUniform1i(pass2Uniforms[0], 0)
                    // This pass steps in source texels, since it samples the full-size input.
                    GLES20.glUniform2f(pass2Uniforms[1], 1f / srcWidth, 1f / srcHeight)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                    passCount++
                }
                else -> {
                    // Separable filter: horizontal then vertical, with a mode-dependent step.
                    val passes = if (mode == "none") params.levels
                                 else if (mode == "edge") 2 else 1
                    val radius = passes.toFloat()

                    GLES20.glUseProgram(pass1Program)
                    Errors.bindVertexAttribs(pass1Attribs[0], pass1Attribs[1], vertexBuffer)
                    GLES20.glUniform1i(pass1Uniforms[0], 0)
                    GLES20.glUniform2f(pass1Uniforms[1], 1f / workWidth, 1f / workHeight)

                    // First pass
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0])
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
                    GLES20.glUniform2f(pass1Uniforms[2], radius / workWidth, 0f)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

                    // Second pass
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1])
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
                    GLES20.glUniform2f(pass1Uniforms[2], 0f, radius / workHeight)
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

                    passCount += 2
                }
            }

            sceneTexture = textures[1]
        } else {
            // Without work passes, uBase falls back to the original frame.
            sceneTexture = texture
        }

        // Edge-trail pass (optional): ping-pongs between two buffers, blending with the previous
        // result unless a reset is pending.
        val edgeTrail: Int
        if (hasEdgePass) {
            if (keyCellPx <= 0) {
                // Reading edgeTextures[pingIndex] while writing the other one avoids sampling the
                // texture attached to the bound framebuffer. Example: pingIndex 0 reads 0, writes
                // 1 and leaves pingIndex at 1.
                val pong = 1 - pingIndex
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, edgeFramebuffers[pong])
                GLES20.glViewport(0, 0, workWidth, workHeight)
                GLES20.glUseProgram(edgeProgram)
                Errors.bindVertexAttribs(edgeAttribs[0], edgeAttribs[1], vertexBuffer)

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sceneTexture)
                GLES20.glUniform1i(edgeUniforms[0], 0)

                GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, edgeTextures[pingIndex])
                GLES20.glUniform1i(edgeUniforms[1], 1)

                GLES20.glUniform2f(edgeUniforms[2], 1f / workWidth, 1f / workHeight)
                // uReset is 1 on the first trail draw after configure, markDirty, a target resize
                // or a key frame.
                GLES20.glUniform1f(edgeUniforms[3], if (dirty) 1.0f else 0.0f)

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
                passCount++

                pingIndex = pong
                // Later frames blend with the previous trail until something sets dirty again.
                dirty = false
                edgeTrail = edgeTextures[pong]
            } else {
                // A key frame is showing — reset the trail once it ends.
                dirty = true
                // The original frame stands in for uHist, so texture unit 2 is never left unbound.
                edgeTrail = texture
            }
        } else {
            edgeTrail = texture
        }

        // Final stylize pass
        // Each mode has its own program compiled with STY_MODE; index 3 is used while a key
        // frame shows.

        val styMode = if (keyCellPx > 0) 3 else FilterSettings.MODES.indexOf(mode)
        // Rows exist for indices 0 to 7; variant 3 replaces the mode's program for as long as
        // keyCellPx is positive.
        val u = styleUniforms[styMode]

        // Renders at full source size, unlike the work and trail passes.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, outputFramebuffer)
        GLES20.glViewport(0, 0, srcWidth, srcHeight)
        GLES20.glUseProgram(styleProgram[styMode])
        Errors.bindVertexAttribs(styleAttribPos[styMode], styleAttribTex[styMode], vertexBuffer)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(u[0], 0)  // uScene = original frame

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sceneTexture)
        GLES20.glUniform1i(u[1], 1)  // uBase = work-pass result

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, edgeTrail)
        GLES20.glUniform1i(u[24], 2)  // uHist = edge trail

        GLES20.glUniform2f(u[2], srcWidth.toFloat(), srcHeight.toFloat())
        // Twice the work size approximates the source size; maxOf keeps the divisor non-zero when
        // no work buffers were ever allocated.
        GLES20.glUniform2f(u[3], 1f / (maxOf(workWidth, 1) * 2), 1f / (maxOf(workHeight, 1) * 2))
        // A key frame forces full strength and 256 levels.
        GLES20.glUniform1f(u[4], if (keyCellPx > 0) 1.0f else params.strength)
        // uLevels takes params.radius, except during a key frame.
        GLES20.glUniform1f(u[5], if (keyCellPx > 0) 256f else params.radius)     // uLevels
        GLES20.glUniform1f(u[6], params.offset)     // uInk
        GLES20.glUniform1f(u[7], inkStepPx.toFloat())  // uInkStepPx
        GLES20.glUniform3f(u[8], params.edgeWidth, params.edgeGain, params.softness) // uInkColor
        // During a key frame the animated cell size replaces the threshold-based one.
        GLES20.glUniform1f(u[9], if (keyCellPx > 0) keyCellPx.toFloat() else pixelCellPx.toFloat())   // uPixelCellPx
        GLES20.glUniform1f(u[10], htCellPx.toFloat())   // uHtCellPx
        GLES20.glUniform1f(u[11], hatchPx.toFloat())    // uHatchPx
        GLES20.glUniform3f(u[12], params.highlight, params.shadow, params.midtone) // uPaperColor
        // Grain reaches uClarity only outside "pixel" mode and only when no key frame shows.
        val isAnalog = mode != "pixel"
        GLES20.glUniform1f(u[13], if (isAnalog && keyCellPx <= 0) params.grain else 0f) // uClarity
        GLES20.glUniform1f(u[14], if (keyCellPx > 0) 0.0f else params.layers.saturation.toFloat()) // uSaturation
        GLES20.glUniform1f(u[15], params.layers.satSkinKeep.toFloat()) // uSatSkinKeep
        GLES20.glUniform3f(u[16], lightVectors[0].toFloat(), lightVectors[1].toFloat(), lightVectors[2].toFloat()) // uEdgeColor
        GLES20.glUniform3f(u[17], lightVectors[3].toFloat(), lightVectors[4].toFloat(), lightVectors[5].toFloat()) // uEdgeColor2
        GLES20.glUniform1f(u[18], params.layers.edgeKeep.toFloat()) // uEdgeKeep
        GLES20.glUniform1f(u[19], params.layers.edgeCore.toFloat()) // uEdgeCore
        GLES20.glUniform2f(u[20], lightVectors[6].toFloat(), lightVectors[7].toFloat()) // uPopDir
        GLES20.glUniform2f(u[21], lightVectors[8].toFloat(), lightVectors[9].toFloat()) // uPopCos
        GLES20.glUniform1f(u[22], params.layers.popGrey.toFloat()) // uPopGrey
        GLES20.glUniform1f(u[23], params.layers.popSkinKeep.toFloat()) // uPopSkinKeep

        // Bind face mask texture if this is the face mode.
        if (styMode == 7) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, faceMaskTexture)
            GLES20.glUniform1i(u[25], 3)  // uFaceMask
            GLES20.glUniform4f(u[26], faceRectDefault[0], faceRectDefault[1],
                              faceRectDefault[2], faceRectDefault[3])  // uFaceRect
            // Example: faceKeep 0.8 with faceStrength 0.5 uploads 0.4.
            GLES20.glUniform1f(u[27], (params.layers.faceKeep * faceStrength).toFloat()) // uFaceKeep
        }

        // Any uniform missing from this variant has location -1, and GL ignores uploads to -1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)

        // Leaves unit 0 active, so later texture binds that do not select a unit land on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        passCount++
        return outputTexture
    }

    /**
     * NaN means the clock has not started. configure resets all three fields, and render advances
     * them.
     */
    private var lastTime = Double.NaN
    private var firstFrame = false
    private var prevResetFlag = false

    /** First work-pass program (separable, two draws). */
    private var pass1Program = 0
    /**
     * Locations of uSrc, uTexel and uDirection, in that order.
     */
    private val pass1Uniforms = IntArray(3)
    private val pass1Attribs = IntArray(2)

    /** Second work-pass program (mode index 2). */
    private var pass2Program = 0
    /**
     * Locations of uSrc and uSrcTexel.
     */
    private val pass2Uniforms = IntArray(2)
    private val pass2Attribs = IntArray(2)

    /** Edge-trail pass (conditional). */
    private var edgeProgram = 0
    /**
     * Locations of uBase, uPrev, uTexel and uReset, in that order.
     */
    private val edgeUniforms = IntArray(4)
    private val edgeAttribs = IntArray(2)
    private val edgeTextures = IntArray(2)
    private val edgeFramebuffers = IntArray(2)
    /**
     * Index of the edge texture holding the latest trail, flipped after each trail draw.
     */
    private var pingIndex = 0
    private var hasEdgePass = false
    /**
     * Starts true so the first trail draw does not blend with uninitialised memory.
     */
    private var dirty = true

    /**
     * Can be called again with new settings; each program is linked only once, so changing modes
     * adds programs instead of replacing them.
     */
    fun configure(params: FilterSettings, srcWidth: Int, srcHeight: Int) {
        lastParams = params
        currentParams = params
        // When the settings need no processing, nothing is compiled or allocated; both stored
        // params still change.
        if (!isValid()) return

        val p = currentParams
        val layers = p.layers

        // Links only if this mode has no program yet.
        compileStyleProgram(FilterSettings.MODES.indexOf(p.mode))
        // Key animation draws with the dedicated variant 3.
        if (layers.key != null) {
            compileStyleProgram(3)
        }

        // Restart the key animation clock.
        lastTime = Double.NaN
        val keyAnim = layers.key
        // Only a key named "time" starts its clock on its own; other keys wait for a rising edge
        // of the reset flag in render.
        firstFrame = keyAnim != null && keyAnim.name == "time"
        prevResetFlag = false

        // First work pass
        if (p.modeIndex() == 1) {
            // Work pass one is compiled only for mode index 1 and only when not idle.
            if (!p.isIdle()) {
                if (pass1Program == 0) {
                    pass1Program = Errors.linkProgram(vertexShader, pass1Source); programCount++
                    pass1Uniforms[0] = GLES20.glGetUniformLocation(pass1Program, "uSrc")
                    pass1Uniforms[1] = GLES20.glGetUniformLocation(pass1Program, "uTexel")
                    pass1Uniforms[2] = GLES20.glGetUniformLocation(pass1Program, "uDirection")
                    pass1Attribs[0] = GLES20.glGetAttribLocation(pass1Program, "aPosition")
                    pass1Attribs[1] = GLES20.glGetAttribLocation(pass1Program, "aTexCoord")
                }
            }
        }

        // Second work pass
        if (p.modeIndex() == 2 && pass2Program == 0) {
            pass2Program = Errors.linkProgram(vertexShader, pass2Source); programCount++
            pass2Uniforms[0] = GLES20.glGetUniformLocation(pass2Program, "uSrc")
            pass2Uniforms[1] = GLES20.glGetUniformLocation(pass2Program, "uSrcTexel")
            pass2Attribs[0] = GLES20.glGetAttribLocation(pass2Program, "aPosition")
            pass2Attribs[1] = GLES20.glGetAttribLocation(pass2Program, "aTexCoord")
        }

        if (vertexBuffer == 0) vertexBuffer = Errors.createQuadBuffer()

        // Work buffers are requested under the same condition that hasEdgePass requires, so
        // workWidth and workHeight are set before the edge textures below are sized from them.
        resizeTargets(srcWidth, srcHeight, needsWorkBuffers = (p.modeIndex() != 0 && !p.isIdle()))

        // Edge trail is needed for saturation and for the edge and colorPop modes.
        hasEdgePass = p.modeIndex() != 0 && !p.isIdle() &&
            (layers.saturation > 0.0 || p.mode == "edge" || p.mode == "colorPop")
        if (hasEdgePass) {
            if (edgeProgram == 0) {
                edgeProgram = Errors.linkProgram(vertexShader, edgeSource); programCount++
                edgeUniforms[0] = GLES20.glGetUniformLocation(edgeProgram, "uBase")
                edgeUniforms[1] = GLES20.glGetUniformLocation(edgeProgram, "uPrev")
                edgeUniforms[2] = GLES20.glGetUniformLocation(edgeProgram, "uTexel")
                edgeUniforms[3] = GLES20.glGetUniformLocation(edgeProgram, "uReset")
                edgeAttribs[0] = GLES20.glGetAttribLocation(edgeProgram, "aPosition")
                edgeAttribs[1] = GLES20.glGetAttribLocation(edgeProgram, "aTexCoord")
            }
            // Edge targets are created only once here; later size changes are handled by
            // resizeTargets.
            if (edgeTextures[0] == 0) {
                repeat(2) { i ->
                    edgeTextures[i] = Errors.createTexture(workWidth, workHeight)
                    edgeFramebuffers[i] = Errors.createFramebuffer(edgeTextures[i])
                    textureCount++
                }
                pingIndex = 0
                dirty = true
            }
        }

        // Forces the next trail draw to restart instead of blending with a trail from the old
        // settings.
        dirty = true
    }

    fun getPassCount() = passCount
    fun getLastParams() = lastParams
    /**
     * configure skips all setup when this is false.
     */
    fun isValid(): Boolean = currentParams.needsProcessing()
    fun getOutputFramebuffer() = outputFramebuffer
    /**
     * Returns the same object as getLastParams, since configure assigns both.
     */
    fun getCurrentParams() = currentParams

    fun getProgramCount() = programCount
    fun getTextureCount() = textureCount
    /**
     * The next trail draw then sends uReset = 1.
     */
    fun markDirty() { dirty = true }

    private fun compileStyleProgram(index: Int) {
        // Each variant is compiled at most once and kept for the renderer's lifetime.
        if (styleProgram[index] != 0) return
        // Inject the mode #define into the fragment source.
        val defines = "#version 300 es\n#define STY_MODE $index\n"
        val finalFrag = ShaderDefines.prependDefines(mainFragmentSource, defines)
        val program = Errors.linkProgram(vertexShader, finalFrag)
        programCount++
        styleProgram[index] = program
        // Stores every location, including -1 for names the variant does not use, so render can
        // upload all of them without checks.
        for (u in 0 until 28) {
            styleUniforms[index][u] = GLES20.glGetUniformLocation(program, uniformNames[u])
        }
        styleAttribPos[index] = GLES20.glGetAttribLocation(program, "aPosition")
        styleAttribTex[index] = GLES20.glGetAttribLocation(program, "aTexCoord")
    }

    private fun resizeTargets(width: Int, height: Int, needsWorkBuffers: Boolean) {
        val outputAllocated = outputTexture != 0

        // Nothing is rebuilt when the size is unchanged, except possibly the work buffers at the
        // end.
        if (!outputAllocated || width != this.width || height != this.height) {
            if (outputAllocated) {
                GLES20.glDeleteFramebuffers(1, intArrayOf(outputFramebuffer), 0)
                GLES20.glDeleteTextures(1, intArrayOf(outputTexture), 0)
            }

            // Created before the old work and edge targets are torn down; only targets that
            // already existed are rebuilt at the new size.
            outputTexture = Errors.createTexture(width, height)
            outputFramebuffer = Errors.createFramebuffer(outputTexture)
            textureCount++

            val workTexturesAllocated = textures[0] != 0
            val edgeTexturesAllocated = edgeTextures[0] != 0

            if (workTexturesAllocated) {
                GLES20.glDeleteFramebuffers(2, framebuffers, 0)
                GLES20.glDeleteTextures(2, textures, 0)
                // Zeroing the ids marks the targets as absent for later checks, such as the
                // needsWorkBuffers test below.
                textures.fill(0)
                framebuffers.fill(0)
            }

            if (edgeTexturesAllocated) {
                GLES20.glDeleteFramebuffers(2, edgeFramebuffers, 0)
                GLES20.glDeleteTextures(2, edgeTextures, 0)
                edgeTextures.fill(0)
                edgeFramebuffers.fill(0)
            }

            this.width = width
            this.height = height

            // Recomputes workWidth and workHeight before the edge textures are sized, so those
            // also use the new half size.
            if (workTexturesAllocated) allocateWorkBuffers()
            if (edgeTexturesAllocated) {
                repeat(2) { i ->
                    edgeTextures[i] = Errors.createTexture(workWidth, workHeight)
                    edgeFramebuffers[i] = Errors.createFramebuffer(edgeTextures[i])
                    textureCount++
                }
                // Fresh trail targets hold no history, so the next trail draw resets.
                pingIndex = 0
                dirty = true
            }
        }

        // Covers the first call, or a mode that now needs work buffers, at an unchanged size.
        if (needsWorkBuffers && textures[0] == 0) allocateWorkBuffers()
    }

    private fun allocateWorkBuffers() {
        // Rounds up: a 1281 px width gives 641, and 1920×1080 gives 960×540.
        workWidth = (width + 1) / 2
        workHeight = (height + 1) / 2

        repeat(2) { i ->
            textures[i] = Errors.createTexture(workWidth, workHeight)
            framebuffers[i] = Errors.createFramebuffer(textures[i])
            // Counts both work textures; the count is not reduced when they are deleted.
            textureCount++
        }
    }
}
