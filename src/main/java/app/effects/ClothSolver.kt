/*
 * Moves chains of vertices in double precision, using flat arrays where the vertex in slot s keeps
 * its 3-vector at s*3 and its row-major 3×3 frame at s*9, and each piece fills a contiguous run of
 * slots starting at pieceOffsets. advance blends the stored previous and target transforms into
 * rotation, offset and scale, and step reads those to place every piece: the root from its bone
 * data, each further vertex from the vertex before it. Within step a vertex is placed first. Its
 * predecessor's frame is then turned onto the new edge, and only then is the vertex's own frame
 * derived, so each next vertex sees the already bent chain.
 */
package app.effects

/**
 * Chain solver in double precision: every piece is a chain of vertices that
 * follows its root, which is placed by the interpolated frame transform.
 */
class ClothSolver(pieces: List<MeshIndices>, pinIndices: IntArray) {
    val pieces: List<MeshIndices> = pieces
    /**
     * Slot of each piece's first vertex in the flattened arrays, built as prefix sums of piece
     * sizes: pieces of 3, 4 and 2 vertices start at slots 0, 3 and 7.
     */
    val pieceOffsets: IntArray
    val totalCount: Int
    /**
     * Mesh vertex index for each slot, with the pieces' index lists copied back to back in piece
     * order.
     */
    val vertexIndices: IntArray
    val isPinned: BooleanArray
    val isPieceStart: BooleanArray
    val pinIndices: IntArray
    val pinnedSlots: IntArray

    // Per-vertex state
    val boneFrames: DoubleArray
    /**
     * Solved frame for each slot, 9 doubles in row-major order; step overwrites a piece's root
     * frame and then refines each frame while walking the chain.
     */
    val chainFrames: DoubleArray
    val positions: DoubleArray
    /**
     * Position of each slot at the last integrating step, read for inertia; steps without
     * integration neither read nor update it.
     */
    val previousPositions: DoubleArray
    val bonePositions: DoubleArray
    val boneScales: DoubleArray
    /**
     * Edge from each slot's predecessor, expressed in the predecessor's local frame; step
     * multiplies it by that frame and by scale.
     */
    val restOffsets: DoubleArray
    /**
     * Frame of each slot relative to its predecessor, multiplied on the right of the predecessor's
     * solved frame.
     */
    val relativeFrames: DoubleArray
    val matrixScratch: DoubleArray
    val vectorScratch: DoubleArray

    // Frame transform: previous, target and interpolated
    val prevRotation: DoubleArray
    val prevOffset: DoubleArray
    var prevScale = 1.0
    val targetRotation: DoubleArray
    val targetOffset: DoubleArray
    var targetScale = 1.0
    /**
     * Blended rotation written by advance. step reads it as row-major, with rows at 0, 3 and 6,
     * and uses its transpose to bring points into local space for collision.
     */
    val rotation: DoubleArray
    val offset: DoubleArray
    var scale = 1.0

    // Reusable per-frame temp buffers
    val slerpStart: DoubleArray
    val slerpEnd: DoubleArray
    val slerpOut: DoubleArray
    val rotationTemp: DoubleArray
    val edgeRotation: DoubleArray
    val edgeVector: DoubleArray
    val projected: DoubleArray
    var collisionScale = 1.0
    var collisionCenter: DoubleArray
    var needsUpdate = false

    /**
     * Every per-slot array is sized once here from the total slot count: vectors take 3 doubles
     * per slot and frames take 9.
     */
    init {
        var total = 0
        for (piece in pieces) total += piece.indices.size
        totalCount = total

        pieceOffsets = IntArray(pieces.size)
        var offset = 0
        for (i in pieces.indices) {
            pieceOffsets[i] = offset
            offset += pieces[i].indices.size
        }

        vertexIndices = IntArray(totalCount)
        for (i in pieces.indices) {
            System.arraycopy(pieces[i].indices, 0, vertexIndices, pieceOffsets[i], pieces[i].indices.size)
        }

        isPieceStart = BooleanArray(totalCount)
        for (pieceOff in pieceOffsets) isPieceStart[pieceOff] = true

        this.pinIndices = pinIndices.copyOf()
        isPinned = BooleanArray(pinIndices.size)
        for (i in 0 until totalCount) isPinned[vertexIndices[i]] = true
        this.pinnedSlots = IntArray(pinIndices.size)

        val n3 = totalCount * 3
        boneFrames = DoubleArray(n3 * 3)
        chainFrames = DoubleArray(n3 * 3)
        positions = DoubleArray(n3)
        previousPositions = DoubleArray(n3)
        bonePositions = DoubleArray(n3)
        boneScales = DoubleArray(n3)
        restOffsets = DoubleArray(n3)
        relativeFrames = DoubleArray(n3 * 3)
        matrixScratch = DoubleArray(n3 * 3)
        vectorScratch = DoubleArray(n3)
        prevRotation = DoubleArray(9)
        prevOffset = DoubleArray(3)
        targetRotation = DoubleArray(9)
        targetOffset = DoubleArray(3)
        rotation = DoubleArray(9)
        this.offset = DoubleArray(3)

        slerpStart = DoubleArray(4)
        slerpEnd = DoubleArray(4)
        slerpOut = DoubleArray(4)
        rotationTemp = DoubleArray(9)
        edgeRotation = DoubleArray(9)
        edgeVector = DoubleArray(3)
        projected = DoubleArray(3)
        this.collisionCenter = DoubleArray(3)
    }

    /**
     * Interpolates rotation, offset and scale between the previous and the target frame by [lambda].
     */
    fun advance(lambda: Double) {
        val off = offset
        val target = targetOffset

        // At or past the end of the blend the target values are copied exactly instead of going
        // through the quaternion path.
        if (lambda >= 1.0) {
            System.arraycopy(targetRotation, 0, rotation, 0, 9)
            System.arraycopy(target, 0, off, 0, 3)
            scale = targetScale
            return
        }
        // The slerp reads the quaternions already held in slerpStart and slerpEnd, not
        // prevRotation or targetRotation, so those buffers must hold the two rotations before any
        // blend below 1.
        SolverMath.slerp(lambda, slerpStart, slerpEnd, slerpOut)
        SolverMath.quatToMatrix(slerpOut, rotation)
        for (i in 0 until 3) {
            val start = prevOffset[i]
            // Offset and scale are blended component by component from the previous values toward
            // the target by lambda through subMulAdd.
            off[i] = SolverMath.subMulAdd(target[i], start, lambda, start)
        }
        val startScale = prevScale
        scale = SolverMath.subMulAdd(targetScale, startScale, lambda, startScale)
    }

    /**
     * Places every chain: the root follows the frame transform, each further vertex
     * follows its predecessor. With [integrate] the vertices also get inertia,
     * gravity and collision against the ellipsoid.
     */
    fun step(integrate: Boolean) {
        val scale = this.scale
        for (p in pieces.indices) {
            val piece = pieces[p]
            val material = piece.basis
            val piStart = pieceOffsets[p]
            val pLen = piece.indices.size

            // Per-piece constants: damping 0.2 gives stepSize 0.8 for the inertia term, stiffness
            // 5 gives a pull of 0.5, and maxAngleDeg 30 gives cosA ≈ 0.866 and sinA = 0.5 for the
            // bend limit.
            val stepSize = 1.0 - material.damping
            val pressure = material.stiffness * 0.1
            val angle = material.maxAngleDeg * Math.PI / 180
            val cosA = Math.cos(angle)
            val sinA = Math.sin(angle)

            // chainFrames[first] = rotation @ boneFrames[first]
            val firstMat = piStart * 9
            // The root gets no inertia and no constraints; its frame and position come straight
            // from its bone data under the current blended transform.
            SolverMath.multiplyMat3Block(rotation, 0, boneFrames, firstMat, chainFrames, firstMat)

            // positions[first] = rotation @ bonePositions[first] * scale + offset
            val firstVec = piStart * 3
            transformPoint(bonePositions, firstVec, rotation, offset, scale, positions, firstVec)

            // Slots are solved in order, so the predecessor at ci - 1 already has its final
            // position and a frame updated in the previous iteration.
            for (k in 1 until pLen) {
                val ci = piStart + k   // current particle
                val pi = ci - 1        // previous particle (already solved)
                val hOff = pi * 9
                val ci3 = ci * 3

                // Rest edge in the frame of the previous particle
                val fx = restOffsets[ci3]
                val fy = restOffsets[ci3 + 1]
                val fz = restOffsets[ci3 + 2]
                // Each rest component is a row of the predecessor's row-major frame dotted with
                // restOffsets, times scale, in the same form as transformPoint; restLen is that
                // edge's world length.
                val restX = SolverMath.mulAddScale(chainFrames[hOff + 2], fz, chainFrames[hOff + 1] * fy + chainFrames[hOff] * fx, scale)
                val restY = SolverMath.mulAddScale(chainFrames[hOff + 5], fz, chainFrames[hOff + 4] * fy + chainFrames[hOff + 3] * fx, scale)
                val restZ = SolverMath.mulAddScale(chainFrames[hOff + 8], fz, chainFrames[hOff + 7] * fy + chainFrames[hOff + 6] * fx, scale)
                val restLen = Math.sqrt(restZ * restZ + (restY * restY + restX * restX))

                val pi3 = pi * 3
                val pX = positions[pi3]; val pY = positions[pi3 + 1]; val pZ = positions[pi3 + 2]
                val cPX = positions[ci3]; val cPY = positions[ci3 + 1]; val cPZ = positions[ci3 + 2]

                var nx: Double
                var ny = cPY
                var nz = cPZ
                if (integrate) {
                    // Inertia, pull toward the rest edge and gravity
                    val gravity = material.gravity
                    // Inertia keeps part of the motion since the last integrating step, weighted
                    // by stepSize. The pull then moves the vertex toward predecessor plus rest
                    // edge by pressure, and a constant multiple of the material gravity is added.
                    val baseX = SolverMath.subMulAdd(cPX, previousPositions[ci3], stepSize, cPX)
                    nx = gravity[0] * 6.944444444444444e-05 + ((pX + restX - cPX) * pressure + baseX)
                    val baseY = SolverMath.subMulAdd(cPY, previousPositions[ci3 + 1], stepSize, cPY)
                    ny = gravity[1] * 6.944444444444444e-05 + ((pY + restY - cPY) * pressure + baseY)
                    val baseZ = SolverMath.subMulAdd(cPZ, previousPositions[ci3 + 2], stepSize, cPZ)
                    nz = gravity[2] * 6.944444444444444e-05 + ((pZ + restZ - cPZ) * pressure + baseZ)
                    // Save current positions for the next step
                    previousPositions[ci3] = cPX
                    previousPositions[ci3 + 1] = cPY
                    previousPositions[ci3 + 2] = cPZ
                } else {
                    // Without integration the vertex keeps its current position, and only the
                    // length and bend constraints below move it.
                    nx = cPX
                }

                // Keep the rest length and limit the bend to maxAngle
                edgeVector[0] = nx - pX
                edgeVector[1] = ny - pY
                edgeVector[2] = nz - pZ
                val curLen = Math.sqrt(
                    edgeVector[2] * edgeVector[2] + (edgeVector[1] * edgeVector[1] + edgeVector[0] * edgeVector[0])
                )

                // When either length is near zero there is no direction to keep, so the rest edge
                // is used as is.
                if (curLen > 1e-09 && restLen > 1e-09) {
                    var cdx = edgeVector[0] / curLen
                    var cdy = edgeVector[1] / curLen
                    var cdz = edgeVector[2] / curLen
                    val rdx = restX / restLen; val rdy = restY / restLen; val rdz = restZ / restLen
                    val dot = cdz * rdz + (cdy * rdy + cdx * rdx)

                    // The bend is too wide when the cosine drops below cosA. The new direction
                    // keeps the edge's sideways part but sits exactly maxAngle from the rest
                    // direction: with rest (0,1,0), edge (1,0,0) and 30°, dot is 0, the sideways
                    // unit is (1,0,0), and the result is (0.5, 0.866, 0).
                    if (dot < cosA) {
                        // Rotate the rest direction by maxAngle toward the edge
                        val px = cdx - rdx * dot; val py = cdy - rdy * dot; val pz = cdz - dot * rdz
                        val pxLen = Math.sqrt(pz * pz + (py * py + px * px))
                        if (pxLen > 1e-09) {
                            cdx = px / pxLen * sinA + rdx * cosA
                            cdy = py / pxLen * sinA + rdy * cosA
                            cdz = pz / pxLen * sinA + rdz * cosA
                        } else {
                            cdx = rdx
                            cdy = rdy
                            cdz = rdz
                        }
                    }
                    // Whatever its direction, the edge is rescaled to restLen, so chain spacing
                    // stays fixed.
                    edgeVector[0] = cdx * restLen
                    edgeVector[1] = cdy * restLen
                    edgeVector[2] = cdz * restLen
                } else {
                    edgeVector[0] = restX; edgeVector[1] = restY; edgeVector[2] = restZ
                }

                nx = pX + edgeVector[0]; ny = pY + edgeVector[1]; nz = pZ + edgeVector[2]

                // Push the particle out of the ellipsoid in the frame's local space
                if (integrate) {
                    val radius = material.radius
                    // A negative material radius turns collision off for the whole piece.
                    if (radius >= 0.0) {
                        projected[0] = nx; projected[1] = ny; projected[2] = nz

                        val center = collisionCenter
                        // World to local: undo offset and scale, then multiply by the transpose of
                        // rotation by reading its columns.
                        val wx = (nx - offset[0]) / scale
                        val wy = (ny - offset[1]) / scale
                        val wz = (nz - offset[2]) / scale
                        val localX = rotation[6] * wz + (rotation[3] * wy + rotation[0] * wx)
                        val localY = rotation[7] * wz + (rotation[4] * wy + rotation[1] * wx)
                        val localZ = rotation[8] * wz + (rotation[5] * wy + rotation[2] * wx)
                        val cs = collisionScale
                        val centerX0 = center[0]
                        // The ellipsoid centre is blended by collisionScale between
                        // collisionCenter and fixed local coordinates through subMulAdd.
                        val globalX = SolverMath.subMulAdd(0.0, centerX0, cs, centerX0)
                        val centerY0 = center[1]
                        val globalY = SolverMath.subMulAdd(7.2618, centerY0, cs, centerY0)
                        val centerZ0 = center[2]
                        val globalZ = SolverMath.subMulAdd(-6.3108, centerZ0, cs, centerZ0)

                        // Half-axes grow with collisionScale and are padded by the material
                        // radius. The vertical half-axis is 7 above the centre and 14 below, so
                        // the shape is two half-ellipsoids; with cs 1 and radius 0.5, a point
                        // above the centre gets half-axes 8.5, 7.5 and 11.0.
                        val radiusY = (if (localY >= globalY) 7.0 else 14.0) * cs + radius
                        val radiusX = 8.0 * cs + radius
                        val radiusZ = 10.5 * cs + radius
                        val lnx = (localX - globalX) / radiusX
                        val lny = (localY - globalY) / radiusY
                        val lnz = (localZ - globalZ) / radiusZ
                        // lLen is the distance from the centre measured in half-axes, so it is
                        // below 1 inside. A point at the exact centre has no direction and is left
                        // where it is.
                        val lLen = Math.sqrt(lnz * lnz + (lny * lny + lnx * lnx))

                        if (lLen < 1.0 && lLen > 1e-09) {
                            // Scaling the normalized offset to length 1 moves the point radially
                            // onto the surface; rotation, scale and offset then take it back to
                            // world space.
                            val nearX = lnx / lLen * radiusX + globalX
                            val nearY = lny / lLen * radiusY + globalY
                            val nearZ = lnz / lLen * radiusZ + globalZ

                            val hitX = SolverMath.mulAddScale(rotation[2], nearZ, rotation[1] * nearY + rotation[0] * nearX, scale) + offset[0]
                            projected[0] = hitX
                            val hitY = SolverMath.mulAddScale(rotation[5], nearZ, rotation[4] * nearY + rotation[3] * nearX, scale) + offset[1]
                            projected[1] = hitY
                            val hitZ = SolverMath.mulAddScale(rotation[8], nearZ, rotation[7] * nearY + rotation[6] * nearX, scale) + offset[2]
                            projected[2] = hitZ

                            val dx = hitX - pX
                            edgeVector[0] = dx
                            val dy = hitY - pY
                            edgeVector[1] = dy
                            val dz = hitZ - pZ
                            edgeVector[2] = dz

                            val dLen = Math.sqrt(dz * dz + (dy * dy + dx * dx))
                            if (dLen > 1e-09) {
                                // The edge from the predecessor to the surface point is stretched
                                // back to restLen, so the vertex ends on that line at rest spacing
                                // rather than on the surface point itself.
                                nx = edgeVector[0] * restLen / dLen + pX
                                ny = edgeVector[1] * restLen / dLen + pY
                                nz = edgeVector[2] * restLen / dLen + pZ
                            }
                        }
                    }
                }

                positions[ci3] = nx; positions[ci3 + 1] = ny; positions[ci3 + 2] = nz

                // Rotate the previous particle's frame from the rest edge onto the new edge
                if (restLen > 1e-09) {
                    var rdx = restX / restLen
                    var rdy = restY / restLen
                    var rdz = restZ / restLen
                    val cdx = (nx - pX) / restLen
                    val cdy = (ny - pY) / restLen
                    val cdz = (nz - pZ) / restLen
                    val dot = rdz * cdz + (rdy * cdy + rdx * cdx)

                    if (dot < -0.999999) {
                        // Opposite directions: half-turn about an axis perpendicular to the rest edge
                        var axisY = 0.0
                        val negRdz = -rdz
                        // u is the x axis crossed with the rest direction, (0, -rdz, rdy). When
                        // the rest direction lies along x that cross product is zero, so the z
                        // axis is used instead; for rest (1,0,0) this gives diag(-1, -1, 1).
                        if (rdy * rdy + (negRdz * negRdz + 0.0) < 1e-12) {
                            rdy = -rdx
                        } else {
                            rdz = 0.0
                            axisY = negRdz
                        }
                        val uLen = Math.sqrt(rdy * rdy + (axisY * axisY + rdz * rdz))
                        val ux = rdz / uLen
                        val uy = axisY / uLen
                        val uz = rdy / uLen
                        val v2x = 2.0 * ux
                        edgeRotation[0] = ux * v2x - 1.0
                        val r1 = v2x * uy
                        edgeRotation[1] = r1
                        val r2 = v2x * uz
                        edgeRotation[2] = r2
                        edgeRotation[3] = r1
                        val v2y = 2.0 * uy
                        edgeRotation[4] = uy * v2y - 1.0
                        val r5 = v2y * uz
                        edgeRotation[5] = r5
                        edgeRotation[6] = r2
                        edgeRotation[7] = r5
                        edgeRotation[8] = 2.0 * uz * uz - 1.0
                    } else {
                        // Rodrigues rotation with k = rest × edge and f = 1/(1 + dot), R = I +
                        // [k]× + f[k]×², turns the unit rest direction onto the unit edge. For
                        // rest (1,0,0) and edge (0,1,0), k is (0,0,1), f is 1, and R is the 90°
                        // turn about z.
                        val kx = rdy * cdz - rdz * cdy
                        val ky = rdz * cdx - rdx * cdz
                        val kz = rdx * cdy - rdy * cdx
                        val f = 1.0 / (1.0 + dot)
                        val kySq = ky * ky
                        val kzSq = kz * kz
                        edgeRotation[0] = 1.0 - (kySq + kzSq) * f
                        val kxy = kx * ky * f
                        edgeRotation[1] = -kz + kxy
                        val kxz = kx * kz * f
                        edgeRotation[2] = ky + kxz
                        edgeRotation[3] = kz + kxy
                        val kxSq = kx * kx
                        edgeRotation[4] = 1.0 - (kxSq + kzSq) * f
                        val kzy = kz * ky * f
                        edgeRotation[5] = -kx + kzy
                        edgeRotation[6] = -ky + kxz
                        edgeRotation[7] = kx + kzy
                        edgeRotation[8] = 1.0 - (kxSq + kySq) * f
                    }

                    // chainFrames[previous] = edgeRotation @ chainFrames[previous]
                    SolverMath.multiplyMat3Block(edgeRotation, 0, chainFrames, hOff, rotationTemp, 0)
                    for (i in 0 until 9) {
                        chainFrames[hOff + i] = rotationTemp[i]
                    }
                }

                // chainFrames[current] = chainFrames[previous] @ relativeFrames[current]
                val cJOff = ci * 9
                // The current frame is taken only after its predecessor's frame has been turned,
                // so it follows the bent chain; the next iteration uses it as the frame for its
                // rest edge.
                SolverMath.multiplyMat3Block(chainFrames, hOff, relativeFrames, cJOff, chainFrames, cJOff)
            }
        }
    }

    companion object {
        /**
         * Writes rotation [m] @ v * [size] + [translation] for the vector at [offset] of [v].
         */
        fun transformPoint(
            v: DoubleArray, offset: Int, m: DoubleArray, translation: DoubleArray, size: Double,
            out: DoubleArray, outOffset: Int
        ) {
            val vx = v[offset]
            val vy = v[offset + 1]
            val vz = v[offset + 2]
            // m is row-major: each output coordinate is a row of m dotted with v, times size, plus
            // translation.
            out[outOffset] = SolverMath.mulAddScale(m[2], vz, m[1] * vy + m[0] * vx, size) + translation[0]
            out[outOffset + 1] = SolverMath.mulAddScale(m[5], vz, m[4] * vy + m[3] * vx, size) + translation[1]
            out[outOffset + 2] = SolverMath.mulAddScale(m[8], vz, m[7] * vy + m[6] * vx, size) + translation[2]
        }
    }
}
