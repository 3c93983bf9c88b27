/*
 * Stateless helpers that write their results into caller-supplied arrays at given offsets rather
 * than allocating new ones.
 */
package app.effects

import kotlin.math.sqrt

/** Quaternion ([x, y, z, w]) and row-major 3×3 helpers of the spring-chain solver. */
object SolverMath {
    /**
     * Delegates to MatrixMath.slerp and writes the blended quaternion into out[0..3].
     */
    fun slerp(t: Double, q0: DoubleArray, q1: DoubleArray, out: DoubleArray) =
        MatrixMath.slerp(q0[0], q0[1], q0[2], q0[3], q1[0], q1[1], q1[2], q1[3], t, out, 0)

    /**
     * Normalises q first, so a non-unit quaternion still yields a rotation; e.g. [0, 0, 0, 2] has
     * length 2 and gives identity. A zero quaternion also gives identity, because inv is 0 and w
     * is forced to 1.
     */
    fun quatToMatrix(q: DoubleArray, m: DoubleArray) {
        val len = sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3])
        val inv = if (len > 0.0) 1.0 / len else 0.0
        val x = q[0] * inv; val y = q[1] * inv; val z = q[2] * inv; val w = if (len > 0.0) q[3] * inv else 1.0
        m[0] = 1 - 2 * (y * y + z * z); m[1] = 2 * (x * y - w * z); m[2] = 2 * (x * z + w * y)
        m[3] = 2 * (x * y + w * z); m[4] = 1 - 2 * (x * x + z * z); m[5] = 2 * (y * z - w * x)
        m[6] = 2 * (x * z - w * y); m[7] = 2 * (y * z + w * x); m[8] = 1 - 2 * (x * x + y * y)
    }

    /** Rotation matrix (row-major at [off]) to a unit quaternion. */
    fun matrixToQuaternion(m: DoubleArray, off: Int, q: DoubleArray) {
        val m00 = m[off]; val m01 = m[off + 1]; val m02 = m[off + 2]
        val m10 = m[off + 3]; val m11 = m[off + 4]; val m12 = m[off + 5]
        val m20 = m[off + 6]; val m21 = m[off + 7]; val m22 = m[off + 8]
        // Takes the branch with the largest diagonal term so s stays well above zero. E.g. a 180°
        // turn about x has diagonal (1, −1, −1) and trace −1, so the second branch runs with s =
        // 4, giving x = 1 and w = 0.
        val trace = m00 + m11 + m22
        if (trace > 0.0) {
            val s = sqrt(trace + 1.0) * 2
            q[3] = 0.25 * s; q[0] = (m21 - m12) / s; q[1] = (m02 - m20) / s; q[2] = (m10 - m01) / s
        } else if (m00 > m11 && m00 > m22) {
            val s = sqrt(1.0 + m00 - m11 - m22) * 2
            q[3] = (m21 - m12) / s; q[0] = 0.25 * s; q[1] = (m01 + m10) / s; q[2] = (m02 + m20) / s
        } else if (m11 > m22) {
            val s = sqrt(1.0 + m11 - m00 - m22) * 2
            q[3] = (m02 - m20) / s; q[0] = (m01 + m10) / s; q[1] = 0.25 * s; q[2] = (m12 + m21) / s
        } else {
            val s = sqrt(1.0 + m22 - m00 - m11) * 2
            q[3] = (m10 - m01) / s; q[0] = (m02 + m20) / s; q[1] = (m12 + m21) / s; q[2] = 0.25 * s
        }
    }

    /**
     * (x − y)·t + z; e.g. (3, 1, 0.5, 2) gives 3.
     */
    fun subMulAdd(x: Double, y: Double, t: Double, z: Double): Double = (x - y) * t + z

    fun mulAddScale(a: Double, b: Double, c: Double, s: Double): Double = (a * b + c) * s

    /** out = A · B (row-major 3×3); out may alias neither input. */
    fun multiplyMat3Block(a: DoubleArray, ao: Int, b: DoubleArray, bo: Int, out: DoubleArray, oo: Int) {
        for (r in 0 until 3) for (c in 0 until 3)
            out[oo + r * 3 + c] = a[ao + r * 3] * b[bo + c] + a[ao + r * 3 + 1] * b[bo + 3 + c] + a[ao + r * 3 + 2] * b[bo + 6 + c]
    }

    /** out = Aᵀ · B (row-major 3×3): B expressed in the frame of A. */
    fun multiplyMat3Indexed(a: DoubleArray, ao: Int, b: DoubleArray, bo: Int, out: DoubleArray, oo: Int) {
        for (r in 0 until 3) for (c in 0 until 3)
            // a[ao + 3k + r] walks column r of A, that is row r of Aᵀ.
            out[oo + r * 3 + c] = a[ao + r] * b[bo + c] + a[ao + 3 + r] * b[bo + 3 + c] + a[ao + 6 + r] * b[bo + 6 + c]
    }
}
