/*
 * Checks LandmarkGeometry's face basis and projection, and PigeonApi's smoothstep and arc-length
 * resampling, against hand-picked numbers.
 */
package app.effects

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LandmarkGeometryTest {
    /**
     * Only six entries are set; the array is 791 long just to reach index 790, and every other
     * entry stays 0.
     */
    private fun landmarks(lx: Float, ly: Float, rx: Float, ry: Float, nx: Float, ny: Float): FloatArray {
        val px = FloatArray(791)
        px[99] = lx; px[100] = ly; px[789] = rx; px[790] = ry; px[456] = nx; px[457] = ny
        return px
    }

    @Test
    fun basisFromEyesAndNoseProjectsPoints() {
        val basis = Basis2D()
        LandmarkGeometry.fillBasis(landmarks(0f, 0f, 4f, 0f, 2f, 3f), basis)
        // Eyes at (0, 0) and (4, 0): the origin is their midpoint (2, 0) and the scale is their
        // distance, 4.
        assertEquals(2f, basis.originX, 1e-6f)
        assertEquals(0f, basis.originY, 1e-6f)
        assertEquals(4f, basis.scale, 1e-6f)
        // The nose lies on the positive side of the axis.
        assertTrue(LandmarkGeometry.projectOnBasis(basis, 2f, 3f) > 0f)
        // (2, 2) lies 2 from the origin on the nose's side, and 2 / scale 4 gives 0.5.
        assertEquals(0.5f, LandmarkGeometry.projectOnBasis(basis, 2f, 2f), 1e-6f)
    }

    @Test
    fun smoothstepAndArcLengthResampling() {
        // Halfway between the edges gives 0.5; values outside the edges clamp to exactly 0 and 1.
        assertEquals(0.5, PigeonApi.smoothstep(0.0, 2.0, 1.0), 1e-9)
        assertEquals(0f, PigeonApi.smoothstepFloat(0f, 2f, -1f), 0f)
        assertEquals(1f, PigeonApi.smoothstepFloat(0f, 2f, 5f), 0f)
        val out = DoubleArray(5)
        // Five samples must start at 0, end exactly at the first argument 10, and rise strictly in
        // between; two 512-long DoubleArrays are also passed in.
        PigeonApi.resampleByArcLength(10.0, 3.0, 6.0, 2.0, 7.0, 1.0, out, 5, DoubleArray(512), DoubleArray(512))
        assertEquals(0.0, out[0], 0.0)
        assertEquals(10.0, out[4], 0.0)
        for (i in 1 until 5) assertTrue(out[i] > out[i - 1])
    }

}
