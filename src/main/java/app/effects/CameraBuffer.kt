/*
 * Estimates the head pose from face landmarks. project converts the 468 landmark pixels into view
 * space in the caller's array, then fits rotation, scale and translation so that scale·R·basis +
 * translation best matches the weighted landmarks picked by indices. The pose lives in the public
 * rotation and translation arrays, which are overwritten in place, and in scale. A frame with no
 * usable weight or no spread in the basis leaves the previous pose. indices, weights and basis
 * must be parallel (one weight and three basis values per index), and every index must be below
 * 468.
 */
package app.effects

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Head pose of the tracked face: a weighted similarity fit (rotation, scale, translation) of the
 * canonical face-model basis points ([basis], xyz per entry of [indices]) onto the landmarks, in
 * view space (x and y in -1..1 with y up, z on x's scale toward the viewer).
 */
class CameraBuffer(val indices: IntArray, val weights: DoubleArray, val basis: DoubleArray) {
    /** Row-major 3×3. */
    val rotation = doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0)
    /**
     * Set to the landmark centroid minus scale·R·(basis centroid), so the fitted model's centroid
     * lands on the landmark centroid.
     */
    val translation = DoubleArray(3)
    /**
     * With the identity rotation and zero translation, this is the pose until the first fit
     * succeeds.
     */
    var scale = 1.0

    /**
     * Writes the first 468 landmarks of [facePx] (x, y, z in pixels of a width × height frame)
     * to [out] in view space and fits the pose to them. Without usable weights the pose is kept.
     */
    fun project(width: Int, facePx: FloatArray, out: FloatArray, height: Int) {
        // facePx and out need at least 1404 floats; only landmarks 0..467 are converted, and fit
        // reads nothing else.
        for (i in 0 until 468) {
            val b = i * 3
            // Example for a 720 × 1280 frame: x = 540 px gives 540 / 720 · 2 − 1 = 0.5, and y =
            // 320 px gives 1 − 320 / 1280 · 2 = 0.5.
            out[b] = facePx[b] / width * 2f - 1f
            out[b + 1] = 1f - facePx[b + 1] / height * 2f
            // Landmark z grows away from the camera; view z grows toward it.
            out[b + 2] = -facePx[b + 2] / width * 2f
        }
        fit(out)
    }

    private fun fit(view: FloatArray) {
        var wSum = 0.0
        val pc = DoubleArray(3)
        val qc = DoubleArray(3)
        for (k in indices.indices) {
            val w = weights[k]
            wSum += w
            for (c in 0 until 3) {
                pc[c] += w * basis[k * 3 + c]
                qc[c] += w * view[indices[k] * 3 + c]
            }
        }
        // The negated test also rejects NaN; with zero or negative total weight there is no
        // centroid, so the old pose stays.
        if (!(wSum > 0.0)) return
        for (c in 0 until 3) { pc[c] /= wSum; qc[c] /= wSum }
        // Weighted cross-covariance s[a][b] = Σ w·p[a]·q[b] of the centred points, and Σ w·|p|².
        val s = DoubleArray(9)
        var pp = 0.0
        for (k in indices.indices) {
            val w = weights[k]
            for (a in 0 until 3) {
                val p = basis[k * 3 + a] - pc[a]
                // pp adds all three squared components of every centred basis point; it is zero
                // when all weighted basis points coincide, and then scale could not be divided
                // out.
                pp += w * p * p
                for (b in 0 until 3) s[a * 3 + b] += w * p * (view[indices[k] * 3 + b] - qc[b])
            }
        }
        // Returning here keeps the rotation, scale and translation from the last good frame.
        if (!(pp > 0.0)) return
        // Horn's method: the best rotation is the unit quaternion of N's largest eigenvalue.
        val n = doubleArrayOf(
            s[0] + s[4] + s[8], s[5] - s[7], s[6] - s[2], s[1] - s[3],
            s[5] - s[7], s[0] - s[4] - s[8], s[1] + s[3], s[6] + s[2],
            s[6] - s[2], s[1] + s[3], -s[0] + s[4] - s[8], s[5] + s[7],
            s[1] - s[3], s[6] + s[2], s[5] + s[7], -s[0] - s[4] + s[8],
        )
        val q = largestEigenvector(n)
        // q and −q give the same matrix because every entry is quadratic in the quaternion, so the
        // eigenvector's sign does not matter; (1, 0, 0, 0) yields the identity.
        val (w, x, y, z) = q
        rotation[0] = w * w + x * x - y * y - z * z
        rotation[1] = 2 * (x * y - w * z)
        rotation[2] = 2 * (x * z + w * y)
        rotation[3] = 2 * (x * y + w * z)
        rotation[4] = w * w - x * x + y * y - z * z
        rotation[5] = 2 * (y * z - w * x)
        rotation[6] = 2 * (x * z - w * y)
        rotation[7] = 2 * (y * z + w * x)
        rotation[8] = w * w - x * x - y * y + z * z
        // scale = Σ w·q·(R p) / Σ w·|p|², i.e. trace(R·S) / pp.
        var rs = 0.0
        for (a in 0 until 3) for (b in 0 until 3) rs += rotation[b * 3 + a] * s[a * 3 + b]
        // Example: if each centred view point is exactly twice the rotated centred basis point, rs
        // equals 2·pp and scale is 2.
        scale = rs / pp
        for (r in 0 until 3) {
            translation[r] = qc[r] - scale * (rotation[r * 3] * pc[0] + rotation[r * 3 + 1] * pc[1] + rotation[r * 3 + 2] * pc[2])
        }
    }

    companion object {
        /** Rigid landmarks of the six-point head model: nose tip, chin, outer eye and mouth corners. */
        @JvmField
        val BASIS_INDICES = intArrayOf(1, 152, 33, 263, 61, 291)

        /** Cyclic Jacobi on a symmetric 4×4 (row-major); returns the unit eigenvector of the largest eigenvalue. */
        private fun largestEigenvector(m: DoubleArray): DoubleArray {
            // Works on a copy, so the caller's N is left unchanged.
            val a = m.copyOf()
            // v starts as the identity, since i·5 is diagonal entry (i, i) of a row-major 4×4;
            // each rotation is multiplied in on the right, so v's columns become the eigenvectors.
            val v = DoubleArray(16).also { for (i in 0 until 4) it[i * 5] = 1.0 }
            for (sweep in 0 until 50) {
                var off = 0.0
                // The stop test sums the absolute upper off-diagonal entries; after 50 sweeps the
                // estimate reached so far is used.
                for (p in 0 until 4) for (r in p + 1 until 4) off += abs(a[p * 4 + r])
                if (off < 1e-15) break
                for (p in 0 until 4) for (r in p + 1 until 4) {
                    val apr = a[p * 4 + r]
                    if (abs(apr) < 1e-300) continue
                    // theta and t give the angle that zeroes a[p][r]: t is the smaller-magnitude
                    // root of t² + 2θt − 1 = 0. Example: equal diagonal entries give θ = 0, t = 1,
                    // c = sn = 1/√2, a 45° turn.
                    val theta = (a[r * 4 + r] - a[p * 4 + p]) / (2 * apr)
                    val t = (if (theta >= 0) 1.0 else -1.0) / (abs(theta) + sqrt(theta * theta + 1))
                    val c = 1 / sqrt(t * t + 1)
                    val sn = t * c
                    // Columns p and r first, then rows p and r: together a becomes Jᵀ·a·J, which
                    // stays symmetric with the same eigenvalues.
                    for (k in 0 until 4) {
                        val akp = a[k * 4 + p]
                        val akr = a[k * 4 + r]
                        a[k * 4 + p] = c * akp - sn * akr
                        a[k * 4 + r] = sn * akp + c * akr
                    }
                    for (k in 0 until 4) {
                        val apk = a[p * 4 + k]
                        val ark = a[r * 4 + k]
                        a[p * 4 + k] = c * apk - sn * ark
                        a[r * 4 + k] = sn * apk + c * ark
                    }
                    for (k in 0 until 4) {
                        val vkp = v[k * 4 + p]
                        val vkr = v[k * 4 + r]
                        v[k * 4 + p] = c * vkp - sn * vkr
                        v[k * 4 + r] = sn * vkp + c * vkr
                    }
                }
            }
            var best = 0
            // The diagonal now holds the eigenvalues; on a tie the lower index wins. The chosen
            // column is unit length because v stays orthogonal.
            for (i in 1 until 4) if (a[i * 5] > a[best * 5]) best = i
            return DoubleArray(4) { v[it * 4 + best] }
        }
    }
}
