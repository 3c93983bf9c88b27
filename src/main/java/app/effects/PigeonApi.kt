package app.effects

import kotlin.Double.Companion.POSITIVE_INFINITY
import kotlin.math.absoluteValue
import kotlin.math.hypot
import kotlin.math.sqrt

// Callers in the tracking code know this table as LandmarkGeometry.
internal typealias LandmarkGeometry = PigeonApi

// Shared landmark index sets and geometry helpers.
internal object PigeonApi {
    // Left eyebrow landmarks
    val leftEyebrowIndices = intArrayOf(46, 53, 52, 65, 55, 70, 63, 105, 66, 107)
    // Right eyebrow landmarks
    val rightEyebrowIndices = intArrayOf(276, 283, 282, 295, 285, 300, 293, 334, 296, 336)

    // One brow point per side
    val browOuterIndices = intArrayOf(55, 285)

    // Eye corner indices: (33, 133) and (263, 362)
    val eyeCornerIndices = intArrayOf(33, 133, 263, 362)

    // Two sets of 6 landmarks, one per side
    val eyeContourIndices = arrayOf(
        intArrayOf(21, 162, 54, 103, 127, 67),
        intArrayOf(251, 389, 284, 332, 356, 297)
    )
    // Weights, parallel to each set of eyeContourIndices
    val eyeContourWeights = doubleArrayOf(1.0, 1.0, 1.0, 0.6, 0.3, 0.3)

    // Nose landmarks
    val noseIndices = intArrayOf(
        5, 4, 1, 19, 94, 2,
        44, 274, 45, 275,
        129, 358, 98, 327,
        64, 294, 48, 278
    )

    // Per-point flags, parallel to noseIndices.
    val noseIndexFlags = booleanArrayOf(
        false, false, false, true, true, true,
        false, false, false, false,
        true, true, true, true,
        true, true, true, true
    )

    val noseWingIndices = intArrayOf(44, 274, 45, 275)
    val noseBridgeIndices = intArrayOf(4, 1, 19, 44, 274, 45, 275)

    // Cheek landmarks
    val cheekContourIndices = intArrayOf(
        196, 419, 3,  248, 51,  281,
        174, 399, 236, 456,
        188, 412, 114, 343,
        217, 437, 128, 357
    )
    // Weights, parallel to cheekContourIndices
    val cheekWeights = doubleArrayOf(
        1.0, 1.0, 1.0, 1.0, 0.7, 0.7, 0.6, 0.6,
        0.4, 0.4, 1.0, 1.0, 1.0, 1.0, 0.7, 0.7,
        0.6, 0.6
    )

    // Same landmarks as cheekContourIndices, in a separate array
    val cheekRegionIndices = intArrayOf(
        196, 419, 3, 248, 51, 281,
        174, 399, 236, 456,
        188, 412, 114, 343,
        217, 437, 128, 357
    )

    // Built on first use
    val faceMeshIndices: IntArray by lazy {
        // Entries are not unique: 361, 288, 323, 454, 356, 378, 400, 379, 397 and 172 each occur
        // twice.
        intArrayOf(
            127, 162, 234, 93, 132, 58, 172, 136, 150, 149,
            176, 148, 152, 377, 400,
            378, 379, 365, 397, 288, 361, 323,
            356, 454, 361, 288, 435,
            361, 323, 454, 356, 378, 400, 379, 397, 172
        )
    }

    val scaleRange = doubleArrayOf(1.15, 1.35)

    /**
     * The lowerLipIndices landmarks followed by 2, 94 and 19.
     */
    val mouthIndices = intArrayOf(129, 358, 98, 327, 64, 294, 48, 278, 2, 94, 19)

    // Eyebrow indices (all brow landmarks)
    val browIndices = intArrayOf(
        46, 53, 52, 65, 55, 70, 63, 105, 66, 107,
        276, 283, 282, 295, 285, 300, 293, 334, 296, 336
    )

    // Right eye contour, the same 16 landmarks as FaceMesh's second eye group.
    val rightEyeIndices = intArrayOf(263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466)

    val noseBridgeLineIndices = intArrayOf(168, 6, 197, 195, 5, 4, 1, 19, 94, 2)

    val lowerLipIndices = intArrayOf(129, 358, 98, 327, 64, 294, 48, 278)

    // Forehead landmarks and their weights
    val foreheadIndices = intArrayOf(10, 67, 103, 109, 297, 332, 338)
    /**
     * One weight per foreheadIndices entry, so both arrays must keep the same length and order.
     */
    val foreheadWeights = floatArrayOf(1.0f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f, 0.7f)

    val irisIndices = intArrayOf(148, 152, 176, 377, 400)
    /**
     * One weight per irisIndices entry, in the same order.
     */
    val irisWeights = floatArrayOf(0.7f, 1.0f, 0.4f, 0.7f, 0.4f)

    /**
     * Clamped Hermite ease with edge1 different from edge0, e.g. edges 0 and 2 with x = 1 give t =
     * 0.5 and 0.5.
     */
    fun smoothstep(edge0: Double, edge1: Double, x: Double): Double {
        val t = (((x - edge0) / (edge1 - edge0))).coerceIn(0.0, 1.0)
        return (t * t * (3 - 2 * t))
    }

    // Largest scale in [0, 1] of the displacement that keeps every
    // displaced triangle's area ratio above the threshold.
    fun solveScaleLimit(
        ident: FloatArray,
        disp: FloatArray,
        indices: IntArray,
        threshold: Double
    ): Double {
        // Starts at the full displacement; it only ever decreases and never goes below 0.
        var limit = 1.0
        var i = 0
        // indices holds triangles as consecutive triples, and each landmark k uses ident and disp
        // entries 2k and 2k+1.
        while ((i < indices.size)) {
            val i0 = (indices[i] * 2)
            val i1 = (indices[(i + 1)] * 2)
            val i2 = (indices[(i + 2)] * 2)
            // A triangle with no moving corner keeps its area, so it places no limit.
            if (((((((disp[i0].toDouble() == 0.0) && (disp[(i0 + 1)].toDouble() == 0.0)) && (disp[i1].toDouble() == 0.0)) && (disp[(i1 + 1)].toDouble() == 0.0)) && (disp[i2].toDouble() == 0.0)) && (disp[(i2 + 1)].toDouble() == 0.0))) {
                i += 3
                continue
            }

            val ax = (ident[i1].toDouble() - ident[i0].toDouble())
            val ay = (ident[(i1 + 1)].toDouble() - ident[(i0 + 1)].toDouble())
            val bx = (ident[i2].toDouble() - ident[i0].toDouble())
            val by = (ident[(i2 + 1)].toDouble() - ident[(i0 + 1)].toDouble())
            val ex = (disp[i1].toDouble() - disp[i0].toDouble())
            val ey = (disp[(i1 + 1)].toDouble() - disp[(i0 + 1)].toDouble())
            val fx = (disp[i2].toDouble() - disp[i0].toDouble())
            val fy = (disp[(i2 + 1)].toDouble() - disp[(i0 + 1)].toDouble())
            // Twice the signed area of the undisplaced triangle; near-zero triangles are skipped
            // as the ratio is undefined.
            val det = ((ax * by) - (ay * bx))

            if ((det.absoluteValue > 1.0E-18)) {
                // At scale s the area ratio is 1 + gb*s + ga*s^2, so it meets the threshold where
                // ga*s^2 + gb*s + bigP = 0.
                val ga = (((ex * fy) - (ey * fx)) / det)
                val gb = ((((ex * by) + ((ax * fy) - (ay * fx))) - (ey * bx)) / det)
                val bigP = (1.0 - threshold)
                // Linear case: the ratio falls only when gb is negative, e.g. threshold 0.5 and gb
                // -1 give s = 0.5.
                val tRoot = if (((ga.absoluteValue < 1.0E-15))) {
                    (if (((gb < 0.0))) ((-bigP) / gb) else (POSITIVE_INFINITY))
                } else {
                    val disc = ((gb * gb) - ((4.0 * ga) * bigP))
                    if (((disc >= 0.0))) {
                        val sqrtDisc = sqrt(disc)
                        val root1 = (((-gb) - sqrtDisc) / (2.0 * ga))
                        val root2 = (((-gb) + sqrtDisc) / (2.0 * ga))
                        val minP = minOf(root1, root2)
                        val maxP = maxOf(root1, root2)
                        // The smallest positive root is the first scale where the ratio crosses
                        // the threshold.
                        if (((minP > 0.0))) minP else (if (((maxP > 0.0))) maxP else (POSITIVE_INFINITY))
                    } else {
                        POSITIVE_INFINITY
                    }
                }

                if (((tRoot < limit))) {
                    // Clamped so a threshold above 1 gives 0 rather than a negative scale.
                    limit = maxOf(0.0, tRoot)
                }
            }

            i += 3
        }

        return limit
    }

    fun smoothstepFloat(edge0: Float, edge1: Float, x: Float): Float {
        val t = (((x - edge0) / (edge1 - edge0))).coerceIn(0.0f, 1.0f)
        return (t * t * (3.0f - (2.0f * t)))
    }

    /**
     * Signed coordinate along axis (d, e) from origin (a, b) in units of c, e.g. a=b=0, c=2, d=1,
     * e=0, x=4 gives 2.
     */
    fun projectOnBasis(basis: Basis2D, x: Float, y: Float): Float = toLocal(basis, x, y)

    fun toLocal(basis: Basis2D, x: Float, y: Float): Float =
        (((x - basis.originX) * basis.axisX) + ((y - basis.originY) * basis.axisY)) / basis.scale

    // Tabulates a 512-entry cumulative density over [0, oblWidth] and
    // resamples it into `samples` points spaced evenly by arc length.
    fun resampleByArcLength(
        oblWidth: Double, thresholdWidth: Double, peakEdge: Double, baseWidth: Double, lowWidth: Double,
        mealMult: Double, out: DoubleArray, samples: Int, tChord: DoubleArray, arcLen: DoubleArray
    ) {
        val feather = (mealMult * 0.150)
        var prevW = 0.0
        // tChord and arcLen need at least 512 entries and out needs samples entries.
        for (i in 0 until (512)) {
            val t = ((i * oblWidth) / (511).toDouble())
            val mid = ((smoothstep((thresholdWidth - feather), thresholdWidth, t) * (1.0 - smoothstep(peakEdge, (peakEdge + feather), t))))
            // 0.3 * mealMult outside, dropping to 0.08 * mealMult where both ramps are fully on.
            val mealArc = ((((-0.21999999999999997) * mealMult) * ((1.0 - smoothstep(lowWidth, (lowWidth + feather), t)) * smoothstep((baseWidth - feather), baseWidth, t))) + (0.3 * mealMult))
            // Blends from mealArc to 0.037 * mealMult as mid goes from 0 to 1; curW is its
            // reciprocal.
            val den = ((((0.037 * mealMult) - mealArc) * mid) + mealArc)
            val curW = (1.0 / den)

            tChord[i] = t
            // Trapezoid running integral of curW over t.
            arcLen[i] = (if (((i == 0))) 0.0 else (arcLen[(i - 1)] + ((((oblWidth / (511).toDouble()) * (prevW + curW)) * 0.5))))
            prevW = curW
        }
        val total = arcLen[(511)]
        var j = 0

        for (i in 0 until (samples)) {
            // samples must be at least 2 because the spacing divides by samples - 1.
            val target = ((i * total) / (samples - 1).toDouble())
            // Targets only increase, so j never moves back; capping at 510 keeps j + 1 in range.
            while ((j < (510) && ((arcLen[(j + 1)] < target)))) j++
            val seg = (arcLen[(j + 1)] - arcLen[j])
            // A zero-length segment takes its left end.
            val frac = (if (((seg > 0.0))) ((target - arcLen[j]) / seg) else (0.0))
            val t0 = tChord[j]
            val t1 = tChord[(j + 1)]
            out[i] = (t0 + (((t1 - t0) * frac.coerceIn(0.0, 1.0))))
        }

        // Pins both endpoints exactly, whatever rounding did.
        out[0] = 0.0
        out[(samples - 1)] = oblWidth
    }

    // Origin at the midpoint of two landmarks; the unit axis is flipped
    // so that the third landmark lies on its positive side.
    fun fillBasis(px: FloatArray, out: Basis2D) = buildBasis(px, out)

    fun buildBasis(px: FloatArray, out: Basis2D) {
        // Fixed offsets, so px needs at least 791 entries.
        val iLx = px[99]
        val iLy = px[100]
        val iRx = px[789]
        val iRy = px[790]
        val nx = px[456]
        val ny = px[457]

        val midX = ((iLx + iRx) * 0.5f)
        val midY = ((iLy + iRy) * 0.5f)
        val dx = (iRx - iLx)
        val dy = (iRy - iLy)
        val halfW = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // Closer than 0.001 gives no usable direction; the fallback leaves scale at 0.
        if (((halfW > 0.001f))) {
            val px1 = (dx / halfW)
            val py1 = (-(dy / halfW))

            var nrx = (nx - midX)
            var nry = (ny - midY)
            // Same projection toLocal applies with axisX = py1 and axisY = px1; flipping on a negative
            // result makes the third landmark map to a non-negative value.
            var dot = ((nry * px1) + (nrx * py1))
            val px = if (dot < 0.0f) -px1 else px1
            val py = if (dot < 0.0f) -py1 else py1
            out.originX = midX
            out.originY = midY
            out.scale = halfW
            out.axisX = py
            out.axisY = px

        } else {
            out.originX = (midX)
            out.originY = midY
            out.scale = 0.0f
            out.axisX = 0.0f
            out.axisY = 1.0f
        }
    }
}
