package app.effects

internal object PolygonMath {
    // MediaPipe face-mesh oval, clockwise from forehead 10; position 18 is chin 152.
    internal val ovalIndices = intArrayOf(
        10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
        152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109,
    )

    // The jaw 454 … 234 (oval positions 8..28).
    internal val jawIndices = ovalIndices.copyOfRange(8, 29)
    internal val leftEyeIndices = FaceMesh.groups[0].contour
    internal val rightEyeIndices = FaceMesh.groups[1].contour
    internal val leftEyebrowIndices = PigeonApi.leftEyebrowIndices
    internal val rightEyebrowIndices = PigeonApi.rightEyebrowIndices
    internal val lipIndices = MakeupIndices.LIP_OUTER

    /**
     * Maps a pixel position to UV inside [crop], taking rotation, mirroring and
     * the padding of a square buffer of size [sqSize] into account.
     */
    fun toCropUv(
        xPx: Float,
        yPx: Float,
        srcW: Float,
        srcH: Float,
        rotate180: Boolean,
        rotationDeg: Int,
        padX: Float,
        sqSize: Float,
        out: FloatArray,
        crop: ViewTransform,
    ) {
        var ux: Float
        val uy: Float
        when (rotationDeg) {
            90 -> {
                ux = yPx / srcH
                ux = if (rotate180) ux else 1f - ux
                uy = 1f - (padX + xPx / srcW * srcH) / sqSize
            }
            180 -> {
                ux = if (padX == 0f) xPx / srcW else (padX + xPx) / sqSize
                ux = if (rotate180) ux else 1f - ux
                uy = yPx / srcH
            }
            270 -> {
                ux = yPx / srcH
                ux = if (rotate180) 1f - ux else ux
                uy = (padX + xPx / srcW * srcH) / sqSize
            }
            else -> {
                ux = if (padX == 0f) xPx / srcW else (padX + xPx) / sqSize
                ux = if (rotate180) 1f - ux else ux
                uy = 1f - yPx / srcH
            }
        }
        out[0] = (ux - crop.offsetX) / crop.scaleX
        out[1] = (uy - crop.offsetY) / crop.scaleY
    }

    /**
     * Returns the vertex indices on the convex hull of the given vertices,
     * built with the monotone chain algorithm on normalized coordinates.
     */
    fun monotoneHullIndices(
        indices: IntArray,
        posData: FloatArray,
        width: Float,
        height: Float,
    ): IntArray {
        val result = ArrayList<UvPoint>(indices.size)
        for (index in indices) {
            val i2 = index * 3
            result.add(UvPoint(index, posData[i2] / width, posData[i2 + 1] / height))
        }
        val pointArray = result.sortedWith(compareBy<UvPoint>({ it.u }, { it.v }))
        val upper = convexHull(pointArray)
        val lower = convexHull(pointArray.reversed())
        // The last point of each chain is the first point of the other one.
        upper.removeAt(upper.size - 1)
        lower.removeAt(lower.size - 1)
        val hull = upper + lower
        return hull.map { it.index }.toIntArray()
    }

    /** Maps [n] 2D points from the given rectangle into clip space (-1..1). */
    internal fun toClipSpace(
        xyIn: FloatArray,
        n: Int,
        minX: Float,
        minY: Float,
        width: Float,
        height: Float,
        out: FloatArray,
    ) {
        for (idx in 0 until n) {
            val idx0 = idx * 2
            out[idx0] = (xyIn[idx0] - minX) / width * 2.0f - 1.0f
            out[idx0 + 1] = (xyIn[idx0 + 1] - minY) / height * 2.0f - 1.0f
        }
    }

    /** [toCropUv] for vertex [vertex] of an xyz position array. */
    fun vertexToCropUv(
        posData: FloatArray,
        vertex: Int,
        srcW: Float,
        srcH: Float,
        rotate180: Boolean,
        rotationDeg: Int,
        padX: Float,
        sqSize: Float,
        out: FloatArray,
        crop: ViewTransform,
    ) {
        val base = vertex * 3
        toCropUv(posData[base], posData[base + 1], srcW, srcH, rotate180, rotationDeg, padX, sqSize, out, crop)
    }

    /** One chain of the monotone chain hull: drops points that do not turn the right way. */
    fun convexHull(pts: List<UvPoint>): ArrayList<UvPoint> {
        val hull = ArrayList<UvPoint>()
        for (p in pts) {
            while (hull.size >= 2) {
                val t0 = hull[hull.size - 2]
                val s = hull[hull.size - 1]
                val cross = (p.v - t0.v) * (s.u - t0.u) - (p.u - t0.u) * (s.v - t0.v)
                if (!(cross <= 0.0f)) break
                hull.removeAt(hull.size - 1)
            }
            hull.add(p)
        }
        return hull
    }
}
