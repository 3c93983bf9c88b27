/*
 * Computes each frame's uniforms on the CPU, then runs the beauty shader into one of two ping-pong
 * outputs. prepare must run before render each frame: it fills tone, spots, warp and the makeup
 * arrays, and moves the landmarks by the same warp into moved, which render hands to the engine
 * for makeup vertices. render rebuilds its outputs on a size change, draws the full-screen pass
 * reading the previous output, then alpha-blends the makeup parts. release frees GL objects and
 * resets the temporal history.
 */
package app.effects

import android.graphics.Bitmap
import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import kotlin.math.hypot
import kotlin.math.sign

/**
 * BeautyRenderer's beauty pass on the camera copy, before stylize and post-fx: one fragment pass
 * (beauty_frag.glsl) warps the face by the look's reshape values, applies its tone values, blush and
 * brow contrast and its LUT (mixed by lutIntensity), blended with the last output by `temporal`; then
 * the makeup parts FaceTrackerEngine builds are drawn over it, tinted by the region values, while a
 * face is tracked. [prepare] fills what the programs are handed; render thread.
 */
class BeautyPass {
    /** uTone: six vec4, laid out as beauty_frag.glsl says. */
    val tone = FloatArray(24)
    /** uSpot: cheeks (blush) then brows (contrast), centre and radius in pixels (y up); radius 0 without a face. */
    val spots = FloatArray(16)
    /** uWarp: three vec4 per control (centre + radius, mat2, move; pixels, y up), [warpCount] of them. */
    val warp = FloatArray(MAX_CONTROLS * 12)
    /**
     * The number of warp entries filled this frame, one per control site with a nonzero value; it
     * never exceeds MAX_CONTROLS.
     */
    var warpCount = 0
    /** uAmount (teeth, lips, eyes, under-eye; 0 without a face) and uColors (one column each). */
    val makeupAmount = FloatArray(4)
    val makeupColors = FloatArray(16)
    /** The makeup parts' box (centre, half size in the tracker's crop uv) from the last frame they were drawn. */
    val makeupRect = FloatArray(4)
    /** Where the engine maps the tracker's corners (0, 0), (width, 0) and (0, height) in its crop uv. */
    private val origin = FloatArray(2)
    private val across = FloatArray(2)
    private val down = FloatArray(2)
    /** The LUT uploaded into [lutTexture] (the look's; null: none). */
    var lut: Bitmap? = null
        private set
    /**
     * GL texture for the LUT, created on the first non-null bitmap and kept across later LUT
     * changes until release(true).
     */
    var lutTexture = 0
    private var program = 0
    private var makeupProgram = 0
    private var makeupBuffer = 0
    /** The tracked landmarks moved by the warp, in tracker space: the makeup follows the reshaped face. */
    private val moved = FloatArray(1434)
    /** This frame's landmarks in pixels, y up (x, y each), filled by [prepare]. */
    private val points = FloatArray(956)
    private var face = false
    /** Two outputs (textures, framebuffers) taking turns, so the last one is the temporal blend's input; width, height. */
    private val targets = IntArray(6)
    /**
     * Index (0 or 1) of the output holding the last result; the next render draws into the other
     * one.
     */
    private var current = 0
    /**
     * False until a render has written an output since the last allocation, so prepare zeroes the
     * temporal blend instead of mixing an unwritten texture.
     */
    private var prevValid = false

    /**
     * Compiles both programs from sources fetched through read and allocates the makeup vertex
     * buffer once; it must run on the render thread before render.
     */
    fun setup(read: (String) -> String) {
        program = Errors.linkProgram(read("vertex.glsl"), read("beauty_frag.glsl"))
        makeupProgram = Errors.linkProgram(read("beauty_makeup_vert.glsl"), read("beauty_makeup_frag.glsl"))
        val ids = IntArray(1)
        GLES20.glGenBuffers(1, ids, 0)
        makeupBuffer = ids[0]
        // Sized once for every makeup part's vertices, six floats each.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, makeupBuffer)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, EntryTotalSupplier() * 24, null, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
    }

    /** Uploads the look's LUT when it is another image than the last one. */
    fun setLut(bitmap: Bitmap?) {
        // Identity, not content, is compared, so a new Bitmap with the same pixels is uploaded
        // again.
        if (bitmap === lut) return
        lut = bitmap
        // Null keeps the texture but clears lut, which prepare reads to zero lutIntensity.
        if (bitmap == null) return
        if (lutTexture == 0) lutTexture = Errors.createTexture(bitmap.width, bitmap.height)
        val pixels = ByteBuffer.allocateDirect(bitmap.byteCount)
        bitmap.copyPixelsToBuffer(pixels)
        pixels.position(0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture)
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.width, bitmap.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }

    /**
     * The uniforms from the look and this frame's landmarks ([facePx]: frame pixels, y down; null without
     * a face); [engine] maps them back to tracker space for the makeup parts.
     */
    fun prepare(look: EffectConfig, facePx: FloatArray?, engine: FaceTrackerEngine, width: Int, height: Int) {
        val t = look.anchor
        val g = look.exposure
        face = facePx != null
        val on = if (face) 1f else 0f
        // All skin-smoothing values are summed into one shader amount, capped at 1 below; for
        // example, 0.5 smoothness plus 0.7 blemish gives 1.
        val skin = t.smoothness + t.blemish + t.meshMask + t.wrinkle + t.eyeBag + t.foundation + t.spotRemove + t.detailSmooth
        val shift = if (t.hasColorShift) 1f else 0f
        floatArrayOf(
            t.brightness, t.temp, t.tint, t.vibrance, t.whiten, t.redness, t.globalTone, t.sharpen,
            t.clarity, skin.coerceAtMost(1f), t.bgDenoise, if (prevValid) t.temporal else 0f,
            if (lut != null) t.lutIntensity else 0f, t.colorShiftR * shift, t.colorShiftG * shift, t.colorShiftB * shift,
            g.blushR, g.blushG, g.blushB, g.blush * on, t.browContrast * on, 0f, 0f, 0f,
        ).copyInto(tone)
        // Eyes: white by eyeBright and catchLight, the eye tint by eyeColor.
        val eyes = g.eyeBright + t.catchLight + t.eyeColor
        // tint is eyeColor's share of the eye total. Example: eyeBright 0.2, catchLight 0 and
        // eyeColor 0.6 give eyes 0.8 and tint 0.75, and an eyeTintR of 0.4 yields a column red of
        // 1 + (0.4 − 1) × 0.75 = 0.55.
        val tint = if (eyes > 0f) t.eyeColor / eyes else 0f
        floatArrayOf(g.teeth * on, g.lipTint * on, eyes.coerceAtMost(1f) * on, g.underEye * on).copyInto(makeupAmount)
        // Four columns in makeupAmount's order: teeth and under-eye white, lips in the lip tint,
        // and eyes as white blended toward the eye tint.
        floatArrayOf(
            1f, 1f, 1f, 0f, g.lipTintR, g.lipTintG, g.lipTintB, 0f,
            1 + (t.eyeTintR - 1) * tint, 1 + (t.eyeTintG - 1) * tint, 1 + (t.eyeTintB - 1) * tint, 0f, 1f, 1f, 1f, 0f,
        ).copyInto(makeupColors)
        // Reset before the early return, so a frame without landmarks draws no warp and gets
        // radius-0 spots.
        warpCount = 0
        spots.fill(0f)
        if (facePx == null) return
        // Landmarks in pixels with y up (the texture's way); face width, its across (r) and down (d) axes.
        val p = points
        // p holds x and y of landmark i at 2i and 2i+1, while facePx holds three values per
        // landmark; y is flipped against the frame height.
        for (i in p.indices) p[i] = if (i % 2 == 0) facePx[i / 2 * 3] else height - facePx[i / 2 * 3 + 1]
        fun mean(idx: IntArray, axis: Int) = idx.sumOf { p[it * 2 + axis].toDouble() }.toFloat() / idx.size
        // p[908] and p[468] are landmarks 454 and 234; their distance is the face width w, floored
        // at 1 so the divisions below stay finite when the two coincide.
        val w = hypot(p[908] - p[468], p[909] - p[469]).coerceAtLeast(1f)
        val rx = (p[908] - p[468]) / w
        val ry = (p[909] - p[469]) / w
        // The down axis runs from landmark 10 to landmark 152, the forehead and chin sites used in
        // CONTROLS.
        val dl = hypot(p[304] - p[20], p[305] - p[21]).coerceAtLeast(1f)
        val dx = (p[304] - p[20]) / dl
        val dy = (p[305] - p[21]) / dl
        val midX = (p[908] + p[468]) / 2
        val midY = (p[909] + p[469]) / 2
        for ((i, s) in listOf(CHEEKS[0], CHEEKS[1], PigeonApi.leftEyebrowIndices, PigeonApi.rightEyebrowIndices).withIndex()) {
            // Spots 0–1 centre on the cheek landmarks and 2–3 on the brow means, each with radius
            // 0.15 w (30 px on a 200 px face).
            floatArrayOf(mean(s, 0), mean(s, 1), 0.15f * w).copyInto(spots, i * 4)
        }
        for (c in CONTROLS) {
            // k is the look's value times the control's amount; a zero k skips every site of that
            // control, so warpCount counts only active sites.
            val k = c.value(look.timing) * c.amount
            if (k == 0f) continue
            for (site in c.sites) {
                val cx = mean(site, 0)
                val cy = mean(site, 1)
                // The side of the face's midline this centre is on: outward moves and tilts mirror across it.
                val side = sign((cx - midX) * rx + (cy - midY) * ry)
                // The linear map k · u vᵀ (or k · I to scale), column-major; a move in face widths.
                val (ux, uy, vx, vy) = when (c.kind) {
                    WIDTH -> floatArrayOf(rx, ry, rx, ry)
                    HEIGHT -> floatArrayOf(dx, dy, dx, dy)
                    // TILT moves a point by k·(−side·d)(r·q), so with positive k the points
                    // farther out along r move against d, mirrored per side.
                    TILT -> floatArrayOf(-side * dx, -side * dy, rx, ry)
                    else -> FloatArray(4)
                }
                // Only SCALE adds k to the diagonal; its u and v are zero, so its map is k·I.
                val scale = if (c.kind == SCALE) k else 0f
                // OUT moves away from the midline by side·r, so faceSlim's negative amount pulls
                // both sides in: a value of 1 gives k = −0.05, a 10 px pull on a 200 px face.
                val move = when (c.kind) { OUT -> side * rx to side * ry; DOWN -> dx to dy; else -> 0f to 0f }
                // Entry layout: centre, radius (face widths × w) and a pad, then the mat2
                // column-major, then the move in pixels and two pads. Example: mouthWidth 1 with r
                // = (1, 0) gives the mat2 (0.3, 0, 0, 0), which stretches x by 0.3 of each offset.
                floatArrayOf(
                    cx, cy, c.radius * w, 0f, scale + k * ux * vx, k * uy * vx, k * ux * vy, scale + k * uy * vy,
                    k * w * move.first, k * w * move.second, 0f, 0f,
                ).copyInto(warp, warpCount++ * 12)
            }
        }
        // The same moves applied to the landmarks, back in tracker space.
        for (i in 0 until 478) {
            var x = p[i * 2]
            var y = p[i * 2 + 1]
            for (j in 0 until warpCount) {
                val o = j * 12
                // Offsets are taken from p, the unmoved landmark, so each entry's displacement is
                // computed from the original position and the displacements add up.
                val qx = p[i * 2] - warp[o]
                val qy = p[i * 2 + 1] - warp[o + 1]
                // Falloff is (1 − d²/r²)² clamped at 0: 1 at the centre, 0.5625 at half the
                // radius, and 0 at the radius and beyond. Example: r 60 and d 10 give f ≈ 0.945,
                // so a 0.3 stretch moves that point about 2.8 px.
                val f = (1 - (qx * qx + qy * qy) / (warp[o + 2] * warp[o + 2])).coerceAtLeast(0f).let { it * it }
                x += f * (warp[o + 4] * qx + warp[o + 6] * qy + warp[o + 8])
                y += f * (warp[o + 5] * qx + warp[o + 7] * qy + warp[o + 9])
            }
            // Back to tracker space: the y flip is undone and each coordinate is scaled by the
            // engine's size over the frame's; for example, frame width 720 and engine width 360
            // halve x. Depth is scaled by the width ratio too.
            moved[i * 3] = x * engine.width / width
            moved[i * 3 + 1] = (height - y) * engine.height / height
            moved[i * 3 + 2] = facePx[i * 3 + 2] * engine.width / width
        }
    }

    /** Runs the pass over [source] into the next output and draws the makeup on it; returns that output. */
    fun render(source: Int, width: Int, height: Int, quad: Int, mask: ZoneRenderer, engine: FaceTrackerEngine): Int {
        // targets is [texture 0, texture 1, framebuffer 0, framebuffer 1, width, height]; the
        // outputs are rebuilt on first use or on a size change, and release() here also clears
        // prevValid.
        if (targets[0] == 0 || targets[4] != width || targets[5] != height) {
            release()
            for (i in 0 until 2) {
                targets[i] = Errors.createTexture(width, height)
                targets[2 + i] = Errors.createFramebuffer(targets[i])
            }
            targets[4] = width
            targets[5] = height
        }
        // Ping-pong: the pass draws into next while targets[current], the last result, is bound as
        // uPrev.
        val next = 1 - current
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targets[2 + next])
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(program)
        Errors.bindVertexAttribs(GLES20.glGetAttribLocation(program, "aPosition"), GLES20.glGetAttribLocation(program, "aTexCoord"), quad)
        // Texture units follow the index (0 source, 1 LUT, 2 zone mask, 3 previous output), and
        // each sampler uniform is pointed at its unit.
        for ((unit, texture) in intArrayOf(source, lutTexture, mask.maskTexture, targets[current]).withIndex()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, listOf("uTex", "uLut", "uMask", "uPrev")[unit]), unit)
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uFaceRect"), 1, if (face) mask.defaultBounds else FloatArray(4), 0)
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uSize"), width.toFloat(), height.toFloat())
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uTone"), 6, tone, 0)
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uSpot"), 4, spots, 0)
        // The full array is uploaded every time; uWarpCount tells the shader how many entries are
        // live.
        GLES20.glUniform4fv(GLES20.glGetUniformLocation(program, "uWarp"), MAX_CONTROLS * 3, warp, 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uWarpCount"), warpCount)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        // makeupRect is passed to buildMakeup and read by toFrame right after; a null result skips
        // the makeup.
        val vertices = if (makeupAmount.any { it > 0f }) engine.buildMakeup(moved, makeupRect) else null
        if (vertices != null) {
            toFrame(vertices, engine)
            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            GLES20.glUseProgram(makeupProgram)
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, makeupBuffer)
            // Each vertex is 24 bytes: two position floats, then four weights at byte offset 8,
            // matching the attribute pointers below.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, vertices.size * 4, FloatBuffer.wrap(vertices))
            val position = GLES20.glGetAttribLocation(makeupProgram, "aPosition")
            val weight = GLES20.glGetAttribLocation(makeupProgram, "aWeight")
            GLES20.glEnableVertexAttribArray(position)
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 24, 0)
            GLES20.glEnableVertexAttribArray(weight)
            GLES20.glVertexAttribPointer(weight, 4, GLES20.GL_FLOAT, false, 24, 8)
            GLES20.glUniform4fv(GLES20.glGetUniformLocation(makeupProgram, "uAmount"), 1, makeupAmount, 0)
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(makeupProgram, "uColors"), 1, false, makeupColors, 0)
            for (part in engine.getMakeupParts()) GLES20.glDrawArrays(part.mode, part.offset, part.count)
            GLES20.glDisableVertexAttribArray(position)
            GLES20.glDisableVertexAttribArray(weight)
            GLES20.glDisable(GLES20.GL_BLEND)
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        current = next
        prevValid = true
        return targets[next]
    }

    /**
     * Moves the parts' positions from [makeupRect]'s box in the tracker's crop uv (rotated and mirrored as the
     * engine maps them) to this frame's uv, y up, where the warp and spots lie: the engine's map, inverted.
     */
    private fun toFrame(vertices: FloatArray, engine: FaceTrackerEngine) {
        // Where the tracker's corners land in crop uv; these three points give the affine map that
        // is inverted below.
        engine.mapPoint(0f, 0f, origin)
        engine.mapPoint(engine.width, 0f, across)
        engine.mapPoint(0f, engine.height, down)
        // Crop uv q = origin + u·(across - origin) + (1 - v)·(down - origin), solved for u and v.
        val ax = across[0] - origin[0]
        val ay = across[1] - origin[1]
        val bx = down[0] - origin[0]
        val by = down[1] - origin[1]
        val det = ax * by - ay * bx
        for (o in vertices.indices step 6) {
            // q is the vertex position in crop uv (box centre plus vertex times half size), taken
            // relative to origin.
            val qx = makeupRect[0] + vertices[o] * makeupRect[2] - origin[0]
            val qy = makeupRect[1] + vertices[o + 1] * makeupRect[3] - origin[1]
            vertices[o] = (qx * by - qy * bx) / det
            // Cramer's rule. Example: origin (0, 1), across (1, 1) and down (0, 0) give det −1,
            // and q = (0.3, 0.2) yields u 0.3 and v = 1 − 0.8 = 0.2.
            vertices[o + 1] = 1 - (ax * qy - ay * qx) / det
        }
    }

    /** Frees the outputs; with [all], the programs, the LUT and the makeup buffer too. */
    fun release(all: Boolean = false) {
        if (targets[0] != 0) {
            GLES20.glDeleteFramebuffers(2, targets, 2)
            GLES20.glDeleteTextures(2, targets, 0)
        }
        targets.fill(0)
        // New or freed outputs hold no previous frame, so the temporal blend stays off until the
        // next render.
        prevValid = false
        if (!all) return
        GLES20.glDeleteProgram(program)
        GLES20.glDeleteProgram(makeupProgram)
        GLES20.glDeleteTextures(1, intArrayOf(lutTexture), 0)
        GLES20.glDeleteBuffers(1, intArrayOf(makeupBuffer), 0)
        program = 0
        makeupProgram = 0
        lutTexture = 0
        lut = null
    }

    /** A reshape key: its value, the landmark sets whose means are its centres, radius (face widths), kind and amount. */
    private class Control(val value: (FeatureTuning) -> Float, val sites: List<IntArray>, val radius: Float, val kind: Int, val amount: Float)

    companion object {
        /**
         * Equals the total site count of CONTROLS (34), so every active site fits in warp; adding
         * a site needs this raised, or copyInto overruns warp.
         */
        const val MAX_CONTROLS = 34
        // Kinds: scale all round, across, down the face, tilt (outer end up), move out from the midline, move toward the chin.
        private const val SCALE = 0
        private const val WIDTH = 1
        private const val HEIGHT = 2
        private const val TILT = 3
        private const val OUT = 4
        private const val DOWN = 5
        private val CHEEKS = listOf(intArrayOf(205), intArrayOf(425))
        private val EYES = listOf(MakeupIndices.EYE_RIGHT, MakeupIndices.EYE_LEFT)
        private val BROWS = listOf(PigeonApi.leftEyebrowIndices, PigeonApi.rightEyebrowIndices)
        private val MOUTH = listOf(MakeupIndices.LIP_OUTER)
        private fun one(vararg i: Int) = listOf(i)
        private fun two(a: IntArray, b: IntArray) = listOf(a, b)

        /**
         * The amount sets direction and strength per unit of value: a negative OUT pulls sites in,
         * and a negative DOWN moves them away from the chin.
         */
        private val CONTROLS = listOf(
            Control({ it.faceSlim }, two(intArrayOf(93, 132, 58), intArrayOf(323, 361, 288)), 0.35f, OUT, -0.05f),
            Control({ it.bigEyes }, EYES, 0.22f, SCALE, 0.3f),
            Control({ it.chin }, one(152), 0.25f, DOWN, 0.06f),
            Control({ it.jawV }, two(intArrayOf(150, 149), intArrayOf(379, 378)), 0.2f, OUT, -0.05f),
            Control({ it.forehead }, one(10), 0.4f, DOWN, -0.06f),
            Control({ it.nose }, one(1, 98, 327), 0.15f, SCALE, 0.3f),
            Control({ it.eyeDistance }, EYES, 0.25f, OUT, 0.04f),
            Control({ it.eyeTilt }, EYES, 0.25f, TILT, 0.3f),
            Control({ it.eyeHeight }, EYES, 0.22f, HEIGHT, 0.3f),
            Control({ it.eyePosition }, EYES, 0.25f, DOWN, -0.04f),
            Control({ it.browHeight }, BROWS, 0.22f, DOWN, -0.04f),
            Control({ it.browTilt }, BROWS, 0.22f, TILT, 0.3f),
            Control({ it.noseLength }, one(6, 195, 4), 0.25f, HEIGHT, 0.3f),
            Control({ it.noseTip }, one(1), 0.1f, DOWN, -0.03f),
            Control({ it.noseBridge }, one(6, 197, 195), 0.1f, WIDTH, 0.3f),
            Control({ it.mouthWidth }, MOUTH, 0.3f, WIDTH, 0.3f),
            Control({ it.lipFullness }, MOUTH, 0.25f, HEIGHT, 0.3f),
            Control({ it.smileLift }, two(intArrayOf(61), intArrayOf(291)), 0.1f, DOWN, -0.03f),
            Control({ it.mouthPosition }, MOUTH, 0.3f, DOWN, -0.04f),
            Control({ it.cheekbones }, two(intArrayOf(116, 123), intArrayOf(345, 352)), 0.2f, OUT, 0.04f),
            Control({ it.jawWidth }, two(intArrayOf(172, 136), intArrayOf(397, 365)), 0.25f, OUT, 0.05f),
            Control({ it.chinWidth }, one(152, 148, 377), 0.2f, WIDTH, 0.3f),
        )
    }
}
