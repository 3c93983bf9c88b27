/*
 * Checks the pure math behind skeletal animation and cloth: MatrixMath's curve sampling and TRS
 * matrices, SoftBody's layout of nodes, bone weights and placement, ClothSolver's frame following,
 * interpolation and bend limit, and SolverMath's quaternion conversions. None of it touches
 * Android, so it runs as a plain JUnit test on arrays that the tests fill by index. MatrixMath and
 * SoftBody matrices are 4×4 column-major, while the 3×3 rotations handed in are row-major.
 */
package app.effects

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.sqrt

class SkeletonPhysicsTest {
    /**
     * Builds one joint per pack, each with an all-zero matrix and no parent (-1).
     */
    private fun model(packs: List<ModelPack>, groups: List<PointGroup>, clips: List<AnimationClip> = emptyList()) =
        ColorParams(packs, packs.map { ModelJoint(DoubleArray(16), -1) }, groups, emptyList(), clips, emptyList())

    @Test
    fun sampleCurveInterpolatesStepsAndClamps() {
        val dst = DoubleArray(4)
        val lin = CurveTrack(floatArrayOf(0f, 1f, 2f), 1, floatArrayOf(0f, 10f, 30f), false, 0, 0)
        // Linear keys 0, 10, 30 sit at times 0, 1, 2, so time 1.5 is halfway from 10 to 30, giving
        // 20. Past the last key the value holds at 30, and the stepped track keeps 10 until time
        // 2.
        MatrixMath.sampleCurve(lin, 1.5, dst, 0)
        assertEquals(20.0, dst[0], 1e-9)
        MatrixMath.sampleCurve(lin, 5.0, dst, 0)
        assertEquals(30.0, dst[0], 1e-9)
        MatrixMath.sampleCurve(CurveTrack(lin.times, 1, lin.values, true, 0, 0), 1.5, dst, 0)
        assertEquals(10.0, dst[0], 1e-9)
        // Rotation keys: identity to 90° about z, halfway is 45°.
        val s = Math.sqrt(0.5).toFloat()
        // Four-component values are quaternions (x, y, z, w) blended along the arc, so halfway
        // through 90° about z is 45°, whose z and w are the sine and cosine of 22.5°.
        val rot = CurveTrack(floatArrayOf(0f, 1f), 4, floatArrayOf(0f, 0f, 0f, 1f, 0f, 0f, s, s), false, 1, 0)
        MatrixMath.sampleCurve(rot, 0.5, dst, 0)
        assertEquals(Math.sin(Math.PI / 8), dst[2], 1e-9)
        assertEquals(Math.cos(Math.PI / 8), dst[3], 1e-9)
    }

    @Test
    fun trsMatricesComposeAndTranspose() {
        // T(1,2,3) · Rz(90°) · S(2): x axis maps to 2·y, origin to the translation.
        val s = Math.sqrt(0.5)
        val m = DoubleArray(16)
        // The input is translation, quaternion and scale in 10 doubles; the first column (the x
        // axis) comes out as (0, 2, 0), and the last column holds the translation.
        MatrixMath.quaternionToMatrix(doubleArrayOf(1.0, 2.0, 3.0, 0.0, 0.0, s, s, 2.0, 2.0, 2.0), 0, m)
        assertArrayEquals(doubleArrayOf(0.0, 2.0, 0.0, 0.0), m.copyOfRange(0, 4), 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, 2.0, 3.0, 1.0), m.copyOfRange(12, 16), 1e-9)
        val t = DoubleArray(16)
        MatrixMath.quaternionToMatrix(doubleArrayOf(5.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 1.0, 1.0, 1.0), 0, t)
        val out = DoubleArray(16)
        MatrixMath.multiplyMatrices(t, 0, m, 0, out, 0)
        assertArrayEquals(doubleArrayOf(6.0, 2.0, 3.0, 1.0), out.copyOfRange(12, 16), 1e-9)
        val f = FloatArray(12)
        // The float copy keeps three rows of 4 in row-major order, and row 0 of T·R·S is (0, -2,
        // 0, 6).
        MatrixMath.copyMatrixToFloat(out, 0, f, 0)
        assertArrayEquals(floatArrayOf(0f, -2f, 0f, 6f), f.copyOfRange(0, 4), 1e-6f)
    }

    @Test
    fun softBodyLaysOutNodesWeightsAndPlacement() {
        val skinned = Vertex(Any())
        val group = PointGroup("face", arrayListOf(skinned, Vertex(null)), 2, doubleArrayOf(0.1, 0.2), listOf("jawOpen", "other"))
        val rest = DoubleArray(10) { it.toDouble() }
        // head names bone 0 with two weights; hat has no bone and is the fixed node, and its 10
        // rest values land in its node's slots 10 to 19.
        val packs = listOf(ModelPack("head", 0, null, 3, null, 0, doubleArrayOf(0.5, 0.6)), ModelPack("hat", -1, rest, 0, null, 0, null))
        val rot = doubleArrayOf(0.0, -1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)
        val body = SoftBody(model(packs, listOf(group)), doubleArrayOf(1.0, 2.0, 3.0), 0.01, rot, -1, false)
        assertArrayEquals(intArrayOf(0, -1), body.weightStart)
        assertArrayEquals(intArrayOf(2, 0), body.weightCount)
        assertArrayEquals(doubleArrayOf(0.5, 0.6), body.weights, 0.0)
        assertArrayEquals(intArrayOf(0, -1), body.boneIndices)
        assertTrue(body.hasBones)
        assertArrayEquals(booleanArrayOf(false, true), body.fixed)
        assertArrayEquals(rest, body.positions.copyOfRange(10, 20), 0.0)
        assertEquals(listOf(3, -1), body.links.map { it.v1 })
        // Rotation goes to the upper 3×3 (column-major), origin to the translation.
        assertEquals(1.0, body.matrix[1], 1e-9)
        assertArrayEquals(doubleArrayOf(1.0, 2.0, 3.0, 1.0), body.matrix.copyOfRange(12, 16), 1e-9)
        assertEquals(0, MatrixMath.findIndex(model(packs, listOf(group), listOf(AnimationClip("a", 1.0, emptyList()))), ""))
    }

    /** A straight chain of three points along +x, one unit apart, with identity bone frames. */
    private fun chain(material: SpringChain): ClothSolver {
        val c = ClothSolver(listOf(MeshIndices(intArrayOf(0, 1, 2), material)), intArrayOf(-1, 0, 1))
        for (i in 0 until 3) {
            c.bonePositions[i * 3] = i.toDouble()
            c.restOffsets[i * 3] = if (i > 0) 1.0 else 0.0
            for (k in 0 until 3) { c.boneFrames[i * 9 + k * 4] = 1.0; c.relativeFrames[i * 9 + k * 4] = 1.0 }
        }
        return c
    }

    @Test
    fun clothChainFollowsTheFrameAndFallsWithinItsBendLimit() {
        // The third vector pulls hard downward along y, yet step(false) leaves the chain exactly
        // where the frame puts it.
        val c = chain(SpringChain("root", null, 0.0, 0.0, doubleArrayOf(0.0, -14400.0, 0.0), -1.0, 30.0))
        // Frame: 90° about z, scale 2, offset (1, 2, 3), reached at the end of advance.
        c.targetRotation.apply { this[1] = -1.0; this[3] = 1.0; this[8] = 1.0 }
        c.targetOffset.apply { this[0] = 1.0; this[1] = 2.0; this[2] = 3.0 }
        c.targetScale = 2.0
        // Points (0,0,0), (1,0,0) and (2,0,0), scaled by 2, turned 90° about z and offset by
        // (1,2,3), become (1,2,3), (1,4,3) and (1,6,3), the expected positions.
        for (i in 0 until 3) ClothSolver.transformPoint(c.bonePositions, i * 3, c.targetRotation, c.targetOffset, 2.0, c.positions, i * 3)
        c.advance(1.0)
        c.step(false)
        assertArrayEquals(doubleArrayOf(1.0, 2.0, 3.0, 1.0, 4.0, 3.0, 1.0, 6.0, 3.0), c.positions, 1e-9)

        // Half way from identity to that frame: 45°, scale 1.5.
        val h = chain(SpringChain("root", null, 0.0, 0.0, doubleArrayOf(0.0, 0.0, 0.0), -1.0, 180.0))
        h.slerpStart[3] = 1.0
        h.slerpEnd[2] = Math.sqrt(0.5); h.slerpEnd[3] = Math.sqrt(0.5)
        h.targetOffset[0] = 2.0; h.targetScale = 2.0
        h.advance(0.5)
        assertEquals(Math.sqrt(0.5), h.rotation[3], 1e-9)
        assertEquals(1.0, h.offset[0], 1e-9)
        assertEquals(1.5, h.scale, 1e-9)

        // Gravity pulls the unit-scale chain down; the bend from rest stops at 30° and lengths stay.
        c.targetRotation.fill(0.0); c.targetRotation[0] = 1.0; c.targetRotation[4] = 1.0; c.targetRotation[8] = 1.0
        c.targetOffset.fill(0.0); c.targetScale = 1.0
        for (i in 0 until 3) ClothSolver.transformPoint(c.bonePositions, i * 3, c.targetRotation, c.targetOffset, 1.0, c.positions, i * 3)
        c.advance(1.0)
        c.step(false)
        // Copying positions to previousPositions lets step(true) start with no motion carried over
        // from the earlier move.
        System.arraycopy(c.positions, 0, c.previousPositions, 0, 9)
        c.step(true)
        val p = c.positions
        // Point 1 ends one unit from the root at 30° below +x, at (cos 30°, -0.5).
        assertEquals(Math.cos(Math.PI / 6), p[3], 1e-9)
        assertEquals(-0.5, p[4], 1e-9)
        val dx = p[6] - p[3]; val dy = p[7] - p[4]
        assertEquals(1.0, sqrt(dx * dx + dy * dy), 1e-9)
        assertTrue(dy < 0)
    }

    @Test
    fun solverMathQuaternionsRoundTrip() {
        val m = doubleArrayOf(0.0, -1.0, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)
        val q = DoubleArray(4)
        SolverMath.matrixToQuaternion(m, 0, q)
        val back = DoubleArray(9)
        SolverMath.quatToMatrix(q, back)
        assertArrayEquals(m, back, 1e-9)
        val rel = DoubleArray(9)
        // m times itself is the identity only if one operand goes in transposed, so the call gives
        // the relative rotation between two frames, which here is none.
        SolverMath.multiplyMat3Indexed(m, 0, m, 0, rel, 0)
        assertArrayEquals(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), rel, 1e-9)
    }
}
