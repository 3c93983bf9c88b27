/*
 * Checks the small numeric pieces behind face tracking with hand-picked inputs whose expected
 * outputs follow by arithmetic: filtering, hull and index tables, mood hysteresis, signal
 * normalisation, ramps, rotation, pose fitting and seeded randomness. Each test builds its object
 * fresh and drives it only through calls made in that test. The pose-fitting test builds its input
 * from the canonical mesh asset and a known rotation, scale and translation, so the fit must
 * recover them exactly.
 */
package app.effects

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class FaceTrackingRulesTest {
    @Test
    fun oneEuroFilterResetsThenSmoothsBySpeed() {
        val f = OneEuroFilter()
        // The first sample passes through unchanged.
        assertEquals(0f, f.filter(0f, 0f), 0f)
        // 10 in 0.1 s: derivative 100, cutoff 0.5 + 0.2 × 71.5 Hz, alpha ≈ 0.903.
        assertEquals(9.0295f, f.filter(10f, 0.1f), 1e-3f)
        // A time that is not later resets to the input.
        assertEquals(3f, f.filter(3f, 0.1f), 0f)
        assertEquals(0f, f.derivative, 0f)
        // Slow drift is smoothed harder than a fast move.
        val slow = OneEuroFilter().apply { filter(0f, 0f) }.filter(0.1f, 0.1f) / 0.1f
        assertTrue(slow < 0.5f)
    }

    @Test
    fun hullKeepsTheOuterRingOfAGroup() {
        // Corners of the unit square, with point 4 at the centre (0.5, 0.5).
        val pos = floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f, 0.5f, 0.5f, 0f)
        val hull = PolygonMath.monotoneHullIndices(intArrayOf(0, 1, 2, 3, 4), pos, 1f, 1f)
        assertEquals(setOf(0, 1, 2, 3), hull.toSet())
        // The interior centre point is left out, and each corner appears once.
        assertEquals(4, hull.size)
        // The tables: oval of 36 with chin at 18, the collar is its jaw 454 … 234.
        assertEquals(36, PolygonMath.ovalIndices.size)
        assertEquals(152, PolygonMath.ovalIndices[18])
        assertEquals(listOf(454, 234), listOf(PolygonMath.jawIndices.first(), PolygonMath.jawIndices.last()))
        assertEquals(21, PolygonMath.jawIndices.size)
        // Lips hull of the face model: a ring of outer-lip points only.
        val face = TestFace.landmarks()
        val lips = PolygonMath.monotoneHullIndices(PolygonMath.lipIndices, face, 256f, 256f)
        // At least eight points, all taken from the outer lip.
        assertTrue(lips.size >= 8 && MakeupIndices.LIP_OUTER.toSet().containsAll(lips.toSet()))
        // Brow-zone vertices follow BAND points by their place among the shader's UPPER points.
        val zone = BalanceTables()
        // Four floats per entry and two sides per row. The third float is the code checked here.
        assertEquals(-1f, zone.table[2], 0f)
        assertEquals(0f, zone.table[(1 * 2) * 4 + 2], 0f)
        assertEquals(4f, zone.table[(5 * 2) * 4 + 2], 0f)
    }

    @Test
    fun moodNeedsHoldMarginAndLongerToLeaveClassTwo() {
        // MoodTracker takes per-class scores and elapsed milliseconds.
        val m = MoodTracker()
        m.update(doubleArrayOf(1.0, 0.0, 0.0, 0.0), 300.0)
        // After 300 ms no mood is chosen yet, and current reads 4.
        assertEquals(4, m.current)
        m.update(doubleArrayOf(1.0, 0.0, 0.0, 0.0), 300.0)
        // A further 300 ms of class 0 is enough to choose it.
        assertEquals(0, m.current)
        // Within the 15 % margin the current mood stays, whatever the hold.
        m.update(doubleArrayOf(0.9, 1.0, 0.0, 0.0), 1000.0)
        assertEquals(0, m.current)
        // 1.1 beats 0.9 by more than 15 % (0.9 × 1.15 = 1.035), so 600 ms is enough to switch.
        m.update(doubleArrayOf(0.9, 1.1, 0.0, 0.0), 600.0)
        assertEquals(1, m.current)
        m.update(doubleArrayOf(0.0, 0.0, 1.0, 0.0), 600.0)
        assertEquals(2, m.current)
        m.update(doubleArrayOf(0.0, 0.0, 0.0, 1.0), 600.0)
        // 600 ms is not enough to leave class 2, although it was enough to enter it.
        assertEquals(2, m.current)
        m.update(doubleArrayOf(0.0, 0.0, 0.0, 1.0), 400.0)
        // A further 400 ms then leaves class 2 for class 3.
        assertEquals(3, m.current)
        m.update(null, 0.0)
        // With no scores, current becomes -1.
        assertEquals(-1, m.current)
    }

    @Test
    fun signalSmootherNormalisesAgainstAFollowingBaseline() {
        val s = SignalSmoother()
        // Six channels, with a face present and 33 ms elapsed. The first call sets the baseline.
        val out = s.smooth(doubleArrayOf(0.10, 0.04, 0.07, 0.5, 0.0, 0.08), true, 33.0)
        assertArrayEquals(doubleArrayOf(0.5, 0.0, 1.0, 0.0, 1.0, 0.0), out, 1e-9)
        // A jump of 0.06 shows on channel 3 and freezes the baseline.
        assertEquals(0.5, s.smooth(doubleArrayOf(0.1, 0.0, 0.0, 0.56, 0.0, 0.0), true, 33.0)[3], 1e-9)
        // The baseline stays at 0.5 after the jump.
        assertEquals(0.5, s.baseline, 0.0)
        s.smooth(doubleArrayOf(0.1, 0.0, 0.0, 0.52, 0.0, 0.0), true, 2000.0)
        // After 2000 ms the baseline has covered 1 − e⁻¹ ≈ 63 % of the 0.02 gap to 0.52, giving ≈
        // 0.51264.
        assertEquals(0.5 + 0.02 * (1 - exp(-1.0)), s.baseline, 1e-9)
        // Without a face the output is all zeros and the smoother returns to uninitialised.
        assertArrayEquals(DoubleArray(6), s.smooth(DoubleArray(6), false, 33.0), 0.0)
        assertFalse(s.initialized)
    }

    @Test
    fun rampAndRotationTracker() {
        val r = Ramp()
        // A 50 ms step with the second flag set leaves the ramp at 0 and returns false.
        assertFalse(r.step(50f, true))
        assertEquals(0f, r.level, 0f)
        r.step(500f, false)
        assertEquals(0.1f, r.level, 1e-6f)
        r.active = true
        assertFalse(r.step(60f, false))
        // The first 60 ms step returns false. The second reaches level 1 and returns true.
        assertTrue(r.step(60f, false))
        assertEquals(1f, r.level, 0f)

        val t = RotationTracker()
        // Row-major 3 × 3 rotation about the y axis.
        fun yaw(deg: Double): DoubleArray {
            val a = Math.toRadians(deg)
            return doubleArrayOf(cos(a), 0.0, sin(a), 0.0, 1.0, 0.0, -sin(a), 0.0, cos(a))
        }
        // updateAngle returns the yaw in degrees for each matrix.
        assertEquals(0.0, t.updateAngle(yaw(0.0)), 0.0)
        assertEquals(30.0, t.updateAngle(yaw(30.0)), 1e-9)
        assertEquals(50.0, t.updateAngle(yaw(50.0)), 1e-9)
    }

    @Test
    fun canonicalBasisLoadsAndFitsAPosedFace() {
        val text = RuntimeEnvironment.getApplication().assets.open("face_mesh_canonical_3d.json").bufferedReader().use { it.readText() }
        val full = BasisParser.parseBasis(text)
        assertEquals(33, full.indices.size)
        // 99 = 33 indices × 3 coordinates.
        assertEquals(99, full.basis.size)
        val six = BasisParser.loadBasisByIndices(text, CameraBuffer.BASIS_INDICES)
        // Loading by CameraBuffer.BASIS_INDICES gives six weights, all 1.
        assertArrayEquals(DoubleArray(6) { 1.0 }, six.weights, 0.0)

        // A face model turned 20° about y, scaled and moved, drawn into a 640 × 480 frame.
        val xyz = JSONObject(text).getJSONArray("xyz")
        val a = Math.toRadians(20.0)
        val rot = doubleArrayOf(cos(a), 0.0, sin(a), 0.0, 1.0, 0.0, -sin(a), 0.0, cos(a))
        val s = 0.05
        val t = doubleArrayOf(0.1, -0.2, 0.3)
        val px = FloatArray(1434)
        val view = FloatArray(1404)
        for (i in 0 until 468) {
            val p = DoubleArray(3) { xyz.getDouble(i * 3 + it) }
            // view = t + s · R · p, row by row.
            for (r in 0 until 3) view[i * 3 + r] = (t[r] + s * (rot[r * 3] * p[0] + rot[r * 3 + 1] * p[1] + rot[r * 3 + 2] * p[2])).toFloat()
            // x maps from −1…1 to 0…640. y is flipped onto 0…480. z is negated and scaled by the
            // frame width.
            px[i * 3] = (view[i * 3] + 1) / 2 * 640
            px[i * 3 + 1] = (1 - view[i * 3 + 1]) / 2 * 480
            px[i * 3 + 2] = -view[i * 3 + 2] / 2 * 640
        }
        val out = FloatArray(1404)
        full.project(640, px, out, 480)
        // project inverts this mapping, so it must recover the view points, R, s and t to within
        // the tolerances.
        assertArrayEquals(view, out, 1e-5f)
        assertArrayEquals(rot, full.rotation, 1e-4)
        assertEquals(s, full.scale, 1e-5)
        assertArrayEquals(t, full.translation, 1e-4)
    }

    @Test
    fun stickerRegionsShareSlotsAndSeedTheirRandomSequence() {
        fun sticker(anchor: String, endFrame: Int, seed: Long) = StickerConfig(
            64, 64, anchor, null, "quad", null, 1.0, 0, endFrame, null, null, 1.0, 0.0, null, 1.0, null, null,
            null, 0.0, 0.0, null, null, 1.0, "normal", seed, "none", "emit", "on", 1f, emptyList(), 1, 1, 1,
        )
        // Five stickers with different anchors give four regions.
        val t = RegionTracker(listOf(sticker("forehead", 200, 7), sticker("screen", 100, 9), sticker("chin", 1, 0),
            sticker("nose", 1, 0), sticker("mouth", 1, 0)))
        assertEquals(4, t.regionCount)
        // LCG from the seed mixed with the golden-ratio constant, read as unsigned.
        val state = (7 xor 0x9E3779B9.toInt()) * 1664525 + 1013904223
        // Reading the state as unsigned and dividing by 2³² gives a value in [0, 1).
        val first = (state.toLong() and 0xFFFFFFFFL) / 4294967296.0
        assertEquals(first, t.nextRandom(0), 0.0)
        t.nextRandom(0)
        t.reset(intArrayOf(2))
        // After reset, region 0's sequence starts again at its first value.
        assertEquals(first, t.nextRandom(0), 0.0)
        // reset also clears all four regions' quad counts.
        assertArrayEquals(IntArray(4), t.regionQuadCount)
    }
}
