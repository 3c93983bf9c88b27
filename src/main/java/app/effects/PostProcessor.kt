/*
 * Applies a screen-space effect pass to a source texture and renders into an owned output texture,
 * with an optional bloom chain before it. The companion prepare stores the effect parameters and
 * derives a feature mask from them. It links and caches the program for that mask, links the
 * threshold and blur programs when bloom is on, and sizes the render targets through ensureSize.
 * render then reads that mask, runs a threshold pass and two blur passes into reduced-size targets
 * when bloom is set, and draws the final pass into framebuffer, returning the output texture
 * handle. prepare must run before render, because render relies on the programs, locations and
 * targets that prepare sets up.
 */
package app.effects

import android.opengl.GLES20
import android.opengl.GLES30
import kotlin.math.floor
import kotlin.math.max

// Post-processing pass with one cached program per enabled feature combination and an optional bloom chain.
class PostProcessor {
    // Set by the creator before the first prepare.
    var vertexSource: String = ""
    var fragmentSource: String = ""
    var thresholdSource: String = ""
    var blurSource: String = ""

    /**
     * Indexed by the feature mask (HAS_TAPE and HAS_BLOOM bits, so 0 to 3), and a zero entry means
     * that combination has not been linked yet. uniformLocations, positionAttribs and
     * texCoordAttribs use the same index, and each row of uniformLocations follows UNIFORM_NAMES
     * order.
     */
    private var programs = IntArray(4)
    private var uniformLocations = Array(4) { IntArray(UNIFORM_NAMES.size) }
    private var positionAttribs = IntArray(4)
    private var texCoordAttribs = IntArray(4)
    private var thresholdProgram = GLES20.GL_NONE
    private var thresholdUniforms = IntArray(3)
    private var thresholdAttribs = IntArray(2)
    private var blurProgram = GLES20.GL_NONE
    private var blurUniforms = IntArray(3)
    private var blurAttribs = IntArray(2)
    /**
     * Handle from Errors.createQuadBuffer, created once in prepare and passed to every
     * bindVertexAttribs call in render.
     */
    private var sceneSampler = GLES20.GL_NONE
    private var output = GLES20.GL_NONE
    /**
     * Target of the final pass; output is its color texture and is the value render returns.
     */
    var framebuffer = GLES20.GL_NONE
        private set
    private var cachedWidth = 0
    private var cachedHeight = 0
    /**
     * Two ping-pong targets at bloom resolution; index 0 ends up holding the finished, blurred
     * bloom that the final pass samples.
     */
    private var bloomTextures = IntArray(2)
    private var bloomFramebuffers = IntArray(2)
    private var bloomWidth = 0
    private var bloomHeight = 0

    private var current = EffectParams.DEFAULT
    var params: EffectParams? = null
        private set
    private var forceRender = false
    /**
     * Cleared by prepare and set by render, so a reuse request only takes effect after at least
     * one render since the last prepare.
     */
    private var prepared = false
    /**
     * Feature mask chosen by the latest prepare that had effects; it picks the final program and
     * decides whether the bloom passes run.
     */
    private var flags = 0
    /**
     * Passes drawn by the latest render: 1 without bloom, 4 with it.
     */
    var passCount = 0
        private set
    var programCount = 0
        private set
    /**
     * Counts texture-plus-framebuffer pairs made by ensureSize and resizeBloom; each bloom resize
     * adds two.
     */
    var createCount = 0
        private set
    /**
     * frameValues holds what is fed to the shader this frame, and savedValues keeps a copy so a
     * later render with reuse set can replay it exactly.
     */
    val frameValues = SmoothingParams()
    val savedValues = SmoothingParams()

    /**
     * Returns the output texture handle. With reuse set after a prior render, the per-frame values
     * are copied from savedValues instead of being recomputed from size and time, so the same
     * frame renders again with identical jitter, grain and leak.
     */
    fun render(sourceTexture: Int, width: Int, height: Int, time: Double, reuse: Boolean): Int {
        val params = current
        val saved = savedValues
        val values = frameValues
        if (reuse && prepared) {
            values.jitBandPx = saved.jitBandPx
            values.scanPeriodPx = saved.scanPeriodPx
            values.grainCellPx = saved.grainCellPx
            values.jitterFrame = saved.jitterFrame
            values.grainFrame = saved.grainFrame
            values.leakX = saved.leakX
            values.leakY = saved.leakY
        } else {
            // Pixel sizes scale with the longer side against 1280. For 1920x1080 the scale is 1.5,
            // giving a jitter band of floor(9.5) = 9, a scanline period of floor(6.5) = 6 and a
            // grain cell of floor(2.75) = 2. On small frames each is held at its minimum of 2, 2
            // and 1.
            val scale = max(width, height) / 1280.0
            values.jitBandPx = max(2.0, floor(BASE_JITTER_BAND_PX * scale + 0.5))
            values.scanPeriodPx = max(2.0, floor(BASE_SCANLINE_PERIOD_PX * scale + 0.5))
            values.grainCellPx = max(1.0, floor(BASE_GRAIN_CELL_PX * scale + 0.5))
            // Negative times count as zero, so the frame counters never go negative.
            val elapsed = if (time > 0) time else 0.0
            // jitterFrame advances jitterSpeed times per 1000 time units, and grainFrame advances
            // 24 times; for example, a time of 2500 gives grainFrame 60.
            values.jitterFrame = floor(elapsed * params.jitterSpeed / 1000.0).toLong()
            values.grainFrame = floor(24.0 * elapsed / 1000.0).toLong()
            // Only the fractional part of the grain-speed phase drives the leak position, so the
            // leak repeats once per cycle.
            val shutterPhase = elapsed * params.grainSpeed / 1000.0
            val shutter = shutterPhase - floor(shutterPhase)
            val shutterSharpness = Errors.wave(360 * shutter) * 0.45 + 0.5
            val shutterMotion = 0.2 * Errors.wave(90.0 + 133.2 * shutter)
            values.leakX = shutterSharpness
            values.leakY = 0.3 + shutterMotion
        }
        // Written back on both paths so savedValues always mirrors what this frame used.
        saved.jitBandPx = values.jitBandPx
        saved.scanPeriodPx = values.scanPeriodPx
        saved.grainCellPx = values.grainCellPx
        saved.jitterFrame = values.jitterFrame
        saved.grainFrame = values.grainFrame
        saved.leakX = values.leakX
        saved.leakY = values.leakY
        prepared = true
        passCount = 0
        var source = sourceTexture
        val useBloom = flags and HAS_BLOOM
        if (useBloom != 0) {
            val tempFbo = bloomFramebuffers
            val tempTex = bloomTextures
            // Threshold pass: reads the full-size source with a full-size texel step and writes
            // into bloom target 0 at bloom resolution.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tempFbo[0])
            GLES20.glViewport(0, 0, bloomWidth, bloomHeight)
            GLES20.glUseProgram(thresholdProgram)
            Errors.bindVertexAttribs(thresholdAttribs[0], thresholdAttribs[1], sceneSampler)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source)
            GLES20.glUniform1i(thresholdUniforms[0], 0)
            GLES20.glUniform2f(thresholdUniforms[1], 1f / width, 1f / height)
            GLES20.glUniform1f(thresholdUniforms[2], params.threshold)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // The blur program runs twice with uDirection switched: horizontally from texture 0
            // into target 1, then vertically from texture 1 back into target 0, which leaves the
            // result in bloomTextures[0]. Texture unit 0 stays active from the threshold pass.
            GLES20.glUseProgram(blurProgram)
            Errors.bindVertexAttribs(blurAttribs[0], blurAttribs[1], sceneSampler)
            GLES20.glUniform1i(blurUniforms[0], 0)
            GLES20.glUniform2f(blurUniforms[1], 1f / bloomWidth, 1f / bloomHeight)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tempFbo[1])
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTex[0])
            GLES20.glUniform2f(blurUniforms[2], 1f / bloomWidth, 0f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tempFbo[0])
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tempTex[1])
            GLES20.glUniform2f(blurUniforms[2], 0f, 1f / bloomHeight)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            passCount += 3
        }
        // The mask doubles as the program index, so it must match a combination that prepare has
        // already linked.
        val profileIndex = flags
        val handles = uniformLocations[profileIndex]
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer)
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(programs[profileIndex])
        Errors.bindVertexAttribs(positionAttribs[profileIndex], texCoordAttribs[profileIndex], sceneSampler)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, source)
        GLES20.glUniform1i(handles[0], 0)
        if (profileIndex and HAS_BLOOM != 0) {
            // Bloom goes on unit 1 so the scene can stay bound on unit 0.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bloomTextures[0])
            GLES20.glUniform1i(handles[1], 1)
            // Texel step is derived from the bloom size times four, so a bloomWidth of 480 gives
            // 1/1920.
            GLES20.glUniform2f(handles[2], 1f / (bloomWidth * 4), 1f / (bloomHeight * 4))
            GLES20.glUniform1f(handles[3], params.bloom)
        }
        GLES20.glUniform2f(handles[4], width.toFloat(), height.toFloat())
        GLES20.glUniform1f(handles[5], values.jitBandPx.toFloat())
        GLES20.glUniform1f(handles[6], values.scanPeriodPx.toFloat())
        GLES20.glUniform1f(handles[7], values.grainCellPx.toFloat())
        // Frame counters are sent as unsigned ints: toUInt keeps the low 32 bits of the Long, so
        // large counts wrap around.
        GLES30.glUniform1ui(handles[8], values.jitterFrame.toUInt().toInt())
        GLES30.glUniform1ui(handles[9], values.grainFrame.toUInt().toInt())
        GLES20.glUniform1f(handles[10], params.jitter)
        GLES20.glUniform1f(handles[11], params.rgbSplit)
        GLES20.glUniform2f(handles[12], values.leakX.toFloat(), values.leakY.toFloat())
        // Leak color is pre-scaled by lightLeak, so a lightLeak of zero sends black.
        GLES20.glUniform3f(handles[13], params.leakColor[0] * params.lightLeak, params.leakColor[1] * params.lightLeak, params.leakColor[2] * params.lightLeak)
        GLES20.glUniform1f(handles[14], params.scanlines)
        GLES20.glUniform1f(handles[15], params.vignette)
        GLES20.glUniform1f(handles[16], params.grain)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // Makes unit 0 active again, since the bloom branch left unit 1 active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        passCount += 1
        return output
    }

    /**
     * Bloom size is the full size divided by BLOOM_SCALE and rounded up; for example, a width of
     * 1921 gives (1921 + 3) / 4 = 481. Each of the two targets gets its own texture and
     * framebuffer.
     */
    private fun resizeBloom(width: Int, height: Int) {
        bloomWidth = (width + BLOOM_SCALE - 1) / BLOOM_SCALE
        bloomHeight = (height + BLOOM_SCALE - 1) / BLOOM_SCALE
        for (i in 0 until 2) {
            bloomTextures[i] = Errors.createTexture(bloomWidth, bloomHeight)
            bloomFramebuffers[i] = Errors.createFramebuffer(bloomTextures[i])
            createCount += 1
        }
    }

    /**
     * Recreates the output target on the first call or on any size change, deleting the old one
     * first. Existing bloom targets are rebuilt at the new size, and bloom targets are created on
     * first need when bloom is requested. Once made, they are kept even if bloom is later turned
     * off.
     */
    fun ensureSize(width: Int, height: Int, bloom: Boolean) {
        if (output == GLES20.GL_NONE || width != cachedWidth || height != cachedHeight) {
            if (output != GLES20.GL_NONE) {
                GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
                GLES20.glDeleteTextures(1, intArrayOf(output), 0)
            }
            output = Errors.createTexture(width, height)
            framebuffer = Errors.createFramebuffer(output)
            createCount += 1
            if (bloomTextures[0] != GLES20.GL_NONE) {
                GLES20.glDeleteFramebuffers(2, bloomFramebuffers, 0)
                GLES20.glDeleteTextures(2, bloomTextures, 0)
                bloomTextures.fill(0)
                bloomFramebuffers.fill(0)
                resizeBloom(width, height)
            }
            cachedWidth = width
            cachedHeight = height
        }
        if (bloom && bloomTextures[0] == GLES20.GL_NONE) resizeBloom(width, height)
    }

    companion object {
        /**
         * Order here defines the handle index used in render, from 0 (uScene) to 16 (uGrain).
         */
        private val UNIFORM_NAMES = arrayOf(
            "uScene", "uBloom", "uBloomTexel", "uBloomAmt",
            "uSize", "uJitBandPx", "uScanPeriodPx", "uGrainCellPx",
            "uJitFrame", "uGrainFrame", "uJitter",
            "uRgbSplit", "uLeakPos", "uLeakRgb",
            "uScanlines", "uVignette", "uGrain",
        )

        private const val VERSION = "#version 300 es\n"
        /**
         * Feature bits that are or-ed together to index programs, so having both set gives 3.
         */
        private const val HAS_TAPE = 1
        private const val HAS_BLOOM = 2
        private const val BLOOM_SCALE = 4
        private const val BASE_JITTER_BAND_PX = 6
        private const val BASE_SCANLINE_PERIOD_PX = 4
        private const val BASE_GRAIN_CELL_PX = 1.5

        /**
         * Stores the effect as the current parameters, resets prepared, and stops there when the
         * effect has no effects. Otherwise it derives the mask, links the program for it if
         * missing, links threshold and blur the first time bloom is needed, creates the quad
         * buffer once and sizes the targets.
         */
        fun prepare(processor: PostProcessor, effect: EffectParams, width: Int, height: Int) {
            val blurAttribs = processor.blurAttribs
            val thresholdAttribs = processor.thresholdAttribs
            val blurUniforms = processor.blurUniforms
            val thresholdUniforms = processor.thresholdUniforms
            processor.params = effect
            processor.current = effect
            processor.forceRender = false
            processor.prepared = false
            if (!effect.hasEffects() && !processor.forceRender) return
            // Tape is on when jitter or rgbSplit is positive, and bloom is on when bloom is
            // positive; for example, jitter 0.3 with bloom 0 gives mask 1.
            val features = (if (effect.jitter > 0f || effect.rgbSplit > 0f) HAS_TAPE else 0) or
                (if (effect.bloom > 0f) HAS_BLOOM else 0)
            processor.flags = features
            val programs = processor.programs
            if (programs[features] == GLES20.GL_NONE) {
                val defines = (if ((features and HAS_TAPE) != 0) "#define POST_TAPE 1\n" else "") +
                    (if ((features and HAS_BLOOM) != 0) "#define POST_BLOOM 1\n" else "")
                // Each combination gets its own fragment program, with the version line and its
                // defines prepended; the vertex source is shared.
                val program = Errors.linkProgram(processor.vertexSource, app.gfx.ShaderDefines.prependDefines(processor.fragmentSource, VERSION + defines))
                processor.programCount += 1
                programs[features] = program
                // 17 matches the size of UNIFORM_NAMES.
                for (index in 0 until 17) processor.uniformLocations[features][index] = GLES20.glGetUniformLocation(program, UNIFORM_NAMES[index])
                processor.positionAttribs[features] = GLES20.glGetAttribLocation(program, "aPosition")
                processor.texCoordAttribs[features] = GLES20.glGetAttribLocation(program, "aTexCoord")
            }
            // Threshold and blur programs are shared by both bloom combinations, so they are
            // linked only once.
            if ((processor.flags and HAS_BLOOM) != 0 && processor.thresholdProgram == GLES20.GL_NONE) {
                val threshold = Errors.linkProgram(processor.vertexSource, processor.thresholdSource)
                processor.thresholdProgram = threshold; processor.programCount += 1
                thresholdUniforms[0] = GLES20.glGetUniformLocation(threshold, "uScene"); thresholdUniforms[1] = GLES20.glGetUniformLocation(threshold, "uSrcTexel"); thresholdUniforms[2] = GLES20.glGetUniformLocation(threshold, "uThreshold")
                thresholdAttribs[0] = GLES20.glGetAttribLocation(threshold, "aPosition"); thresholdAttribs[1] = GLES20.glGetAttribLocation(threshold, "aTexCoord")
                val blur = Errors.linkProgram(processor.vertexSource, processor.blurSource)
                processor.blurProgram = blur; processor.programCount += 1
                blurUniforms[0] = GLES20.glGetUniformLocation(blur, "uSrc"); blurUniforms[1] = GLES20.glGetUniformLocation(blur, "uTexel"); blurUniforms[2] = GLES20.glGetUniformLocation(blur, "uDirection")
                blurAttribs[0] = GLES20.glGetAttribLocation(blur, "aPosition"); blurAttribs[1] = GLES20.glGetAttribLocation(blur, "aTexCoord")
            }
            if (processor.sceneSampler == GLES20.GL_NONE) processor.sceneSampler = Errors.createQuadBuffer()
            processor.ensureSize(width, height, (processor.flags and HAS_BLOOM) != 0)
        }
    }
}
