package app.effects

import android.opengl.GLES20

/** Per-frame inference invocation task. */
class FrameTrackingTask(
    val frameTimeMs: Long,
    val tracker: FaceTrackerEngine,
    val landmarkIndices: IntArray,
    val width: Int,
    val height: Int
) : kotlin.jvm.internal.Lambda<Unit>(1), (InferenceBackend) -> Unit {

    override fun invoke(backend: InferenceBackend) {
        var frameTime = frameTimeMs
        // Keeps processing while a newer pending frame is handed over at the end of each pass.
        while (frameTime >= 0) {
            val t2 = tracker
            val h = landmarkIndices
            val bw = width
            val bh = height
            val perf = t2.perf

            run frame@{
                val t0 = System.nanoTime()

                try {
                    // If the backend throws, the frame still consumes its timestamp and counts as
                    // a miss. return@frame skips the rest of the block, including timing, but the
                    // pending-frame handover below still runs.
                    backend.h(
                        h,
                        t2.diagnostics, t2.queueDepth)
                } catch (e: Throwable) {
                    t2.lastFrameIndex++

                    t2.takeLatencyNs(frameTime)
                    t2.updatePresence(android.os.SystemClock.elapsedRealtime(), present = false)
                    t2.recordFrame(faceFound = false)
                    return@frame
                }

                // A negative result means no recorded start for this frame, and the latency stats
                // are skipped.
                val wallStart = t2.takeLatencyNs(frameTime)
                if (wallStart >= 0) {
                    val latencyNs = wallStart

                    perf.latencySum.addAndGet(latencyNs)
                    perf.sampleCount.incrementAndGet()
                    perf.scaleAccum.updateAndGet(LongClampOperator(latencyNs, 0))
                    // 4 ms buckets. For example, 10 ms goes to bucket 2, and 252 ms or more goes
                    // to 63.
                    val bucket = (latencyNs / 1_000_000 / 4).toInt().coerceIn(0, 63)
                    perf.bucketCounts.incrementAndGet(bucket)

                    val sampleMs = latencyNs / 1_000_000f
                    // The first sample, or any value not above zero, seeds the average directly.
                    t2.smoothedLatencyMs = if (t2.smoothedLatencyMs <= 0) sampleMs
                    else lerp(sampleMs, t2.smoothedLatencyMs, 0.05f, t2.smoothedLatencyMs)
                }

                val t1 = System.nanoTime()

                val present = t2.diagnostics.present
                val wasActive = t2.wasPresent
                t2.updatePresence(android.os.SystemClock.elapsedRealtime(), present)

                if (present) {
                    val d = t2.diagnostics
                    val tw = t2.width
                    val th = t2.height
                    if (tw > 0 && th > 0) {
                        val scaleX = tw
                        val scaleY = th
                        val normW = bw.toFloat()
                        val normH = bh.toFloat()

                        // Rescales 478 x, y, z triples from the bw×bh buffer to the tracker size.
                        // For example, with bw 256 and width 1024, x 100 becomes 400. z uses the x
                        // ratio.
                        for (i in 0 until 478) {
                            val d0 = d.landmarks[i * 3] / normW
                            val d1 = d.landmarks[i * 3 + 1] / normH
                            t2.retargetA[i * 3] = d0 * scaleX
                            t2.retargetA[i * 3 + 1] = d1 * scaleY
                            t2.retargetA[i * 3 + 2] = d.landmarks[i * 3 + 2] / normW * scaleX
                        }

                        t2.lastScale = Float.NaN
                        t2.fallbackScale = Float.NaN

                        val sx = t2.width
                        val sy = t2.height
                        val ctx = t2.pan
                        val cty = t2.zoom
                        if (sx > 0f && sy > 0f) {
                            val n = 478
                            var mnX = Float.MAX_VALUE; var mnY = Float.MAX_VALUE
                            var mxX = -Float.MAX_VALUE; var mxY = -Float.MAX_VALUE
                            for (i in 0 until n) {
                                val nx = t2.retargetA[i * 3] / sx
                                val ny = t2.retargetA[i * 3 + 1] / sy
                                if (nx < mnX) mnX = nx; if (nx > mxX) mxX = nx
                                if (ny < mnY) mnY = ny; if (ny > mxY) mxY = ny
                            }
                            t2.cropLeft = mnX
                            t2.cropTop = mnY
                            t2.cropRight = mxX
                            t2.cropBottom = mxY
                            t2.sampleCount = t2.sampleCount + 1
                            val fw = t2.rawWidth.toFloat()
                            val pxMinX: Float
                            val pxMaxX: Float
                            // Maps normalized x into the frame using rawWidth, rotation and scale.
                            // If scale or rawWidth is not positive, the normalized values are used
                            // unchanged.
                            if (ctx > 0f && fw > 0f) {
                                val translateX = cty
                                pxMinX = (mnX * fw + translateX) / ctx
                                pxMaxX = (mxX * fw + translateX) / ctx
                            } else { pxMinX = mnX; pxMaxX = mxX }
                            // The clamped box and its timestamp are written together under lock so
                            // readers see them as a pair.
                            synchronized(t2.stateLock) {
                                t2.cropRect[0] = pxMinX.coerceIn(0f, 1f)
                                t2.cropRect[1] = mnY.coerceIn(0f, 1f)
                                t2.cropRect[2] = pxMaxX.coerceIn(0f, 1f)
                                t2.cropRect[3] = mxY.coerceIn(0f, 1f)
                                t2.cropStamp = android.os.SystemClock.elapsedRealtime()
                            }
                        }
                        // When tracking resumes after a gap, filter state is cleared so old
                        // positions do not bleed into the new face.
                        if (!wasActive) {
                            for (f in t2.toneState.filters) {
                                f.initialized = false
                                f.value = 0f
                                f.lastTime = Float.NaN
                            }
                        }
                        // Filter time in seconds.
                        val t = frameTime / 1000f
                        val pss = t2.pixelScale
                        val tx = sx
                        val ty = sy
                        // Cutoff is recomputed only when the ratio changes. For example,
                        // pixelScale 720 and a larger side of 1440 give a ratio of 0.5 and a
                        // cutoff of 0.1.
                        if (pss > 0 && tx > 0) {
                            val maxWh = maxOf(tx, ty)
                            val ratio = pss / maxWh
                            if (ratio != t2.smoothedAspect) {
                                val pad = 0.2f * ratio
                                val fSt = t2.toneState
                                val fl = fSt.filters; for (i in fl.indices) fl[i].cutoff = pad
                                t2.smoothedAspect = ratio
                            }
                        }
                        val filters = t2.toneState.filters
                        val src = t2.retargetA
                        val dst = t2.retargetC
                        // Steps over x, y, z triples, so filters.size must be a multiple of 3 and
                        // no larger than landmarksA.
                        for (i in 0 until filters.size step 3) {
                            dst[i] = filters[i].filter(src[i], t)
                            dst[i + 1] = filters[i + 1].filter(src[i + 1], t)
                            dst[i + 2] = filters[i + 2].filter(src[i + 2], t)
                        }

                        // landmarksB receives the unsmoothed landmarksA, not the filtered
                        // landmarksC. Everything below reads landmarksB.
                        System.arraycopy(t2.retargetA, 0, t2.retargetB, 0, t2.retargetA.size)
                        val hz = t2.overlayMesh
                        val twz = sx
                        val thz = sy
                        hz.apply {
                            // Zone geometry is built once, from the first tracked frame.
                            if (landmarkMap == null) {
                                val map = LinkedHashMap<String, IntArray>()
                                map["leftEye"] = PolygonMath.monotoneHullIndices(PolygonMath.strip0Indices, t2.retargetB, twz, thz)
                                map["rightEye"] = PolygonMath.monotoneHullIndices(PolygonMath.strip1Indices, t2.retargetB, twz, thz)
                                map["leftEyebrow"] = PolygonMath.monotoneHullIndices(PolygonMath.strip2Indices, t2.retargetB, twz, thz)
                                map["rightEyebrow"] = PolygonMath.monotoneHullIndices(PolygonMath.strip3Indices, t2.retargetB, twz, thz)
                                map["lips"] = PolygonMath.monotoneHullIndices(PolygonMath.strip4Indices, t2.retargetB, twz, thz)
                                landmarkMap = map
                                val draws = ArrayList<DrawCall>()
                                val weights = ArrayList<Float>()
                                run {
                                    // offset marks where this draw's vertices start in the shared
                                    // weight list.
                                    val offset = weights.size
                                    weights.add(1.0f)
                                    for (i in 0 until 36) weights.add(1.0f)
                                    weights.add(1.0f)
                                    val indices = PolygonMath.noIndices
                                    draws.add(DrawCall(GLES20.GL_TRIANGLE_FAN, "oval", "oval", offset, indices.size + 2))
                                }
                                run {
                                    val offset = weights.size
                                    val qIend = PolygonMath.quadIndices
                                    // Each collar index gives two vertices, weighted 1.0 and 0.35,
                                    // which is why the strip count is indices.size * 2.
                                    for (i in qIend.indices) { weights.add(1.0f); weights.add(0.35f) }
                                    val indices = PolygonMath.quadIndices
                                    draws.add(DrawCall(GLES20.GL_TRIANGLE_STRIP, "collar", "jaw", offset, indices.size * 2))
                                }
                                // Hole fans carry weight 0. Each fan has one vertex per hull index
                                // plus two extra.
                                for ((key, indices) in map) {
                                    val offset = weights.size
                                    weights.add(0.0f)
                                    for (i in indices.indices) weights.add(0.0f)
                                    weights.add(0.0f)
                                    draws.add(DrawCall(GLES20.GL_TRIANGLE_FAN, "hole", key, offset, indices.size + 2))
                                }
                                // Three floats per vertex, with only the third holding the weight.
                                // x and y stay zero here.
                                val data = FloatArray(weights.size * 3)
                                for (i in weights.indices) data[i * 3 + 2] = weights[i]
                                vertexWeights = data
                                history = draws
                            }
                        }

                        val now = android.os.SystemClock.elapsedRealtime()
                        // The first frame after reacquiring skips velocity, because prevLandmarks
                        // belongs to the old track.
                        if (!wasActive) {
                            t2.prevValid = false
                        } else if (t2.prevValid || t2.lastResultTimeNs > 0L) {
                            // Velocity is in pixels per millisecond. dt must be positive to avoid
                            // dividing by zero when two frames share a millisecond.
                            val dt = now - t2.lastResultTimeNs
                            if (dt > 0L) {
                                for (i in 0 until 478) {
                                    t2.smoothedLandmarks[i * 3] = (t2.retargetB[i * 3] - t2.selectedLandmarks[i * 3]) / dt
                                    t2.smoothedLandmarks[i * 3 + 1] = (t2.retargetB[i * 3 + 1] - t2.selectedLandmarks[i * 3 + 1]) / dt
                                }
                                t2.prevValid = true
                            }
                        }
                        System.arraycopy(t2.retargetB, 0, t2.selectedLandmarks, 0, t2.retargetB.size)
                        t2.lastResultTimeNs = now
                        t2.lastFrameTimeNs = frameTime

                        val keyH = frameTime
                        // Keyframes are recorded only while not active. A frame is rejected if it
                        // is more than 30 s from elapsedRealtime, or not newer than the last
                        // keyframe, which drops duplicate and out-of-order timestamps.
                        if (!t2.getActive()) {
                            val vktx = t2.retargetB
                            synchronized(t2.snapshotLock) {
                                val stale = kotlin.math.abs(android.os.SystemClock.elapsedRealtime() - keyH) > 30000L
                                val lastT = t2.lastKeyframeTs
                                if (!stale && !(lastT >= 0 && keyH <= lastT)) {
                                    val slot = t2.kfCursor
                                    val e = t2.keyframes[slot]
                                    System.arraycopy(vktx, 0, e.landmarks, 0, vktx.size)
                                    e.timestamp = keyH
                                    e.valid = true
                                    LandmarkGeometry.fillBasis(vktx, t2.faceFrame)
                                    val tw = t2.faceFrame
                                    e.size = tw.scale
                                    // The keyframe scale is the face scale (eye-corner span 33-263, px).
                                    e.scale = e.size
                                    if (e.size > 0) {
                                        // Distance between landmarks 13 and 14, which start at
                                        // offsets 39 and 42, expressed in basis-scale units.
                                        e.yaw = Math.hypot(
                                            (vktx[39] - vktx[42]).toDouble(), (vktx[40] - vktx[43]).toDouble()).toFloat() /
                                            tw.scale
                                        val bleft = PigeonApi.leftEyebrowIndices
                                        val bright = PigeonApi.rightEyebrowIndices
                                        var bMn = Float.POSITIVE_INFINITY
                                        var bMx = Float.NEGATIVE_INFINITY
                                        for (i in bleft.indices) {
                                            val idx = bleft[i] * 3
                                            val u = LandmarkGeometry.projectOnBasis(tw, vktx[idx], vktx[idx + 1])
                                            if (u < bMn) bMn = u
                                            if (u > bMx) bMx = u
                                        }
                                        // Span of the brow landmarks projected on the basis.
                                        e.pitch = bMx - bMn
                                        bMn = Float.POSITIVE_INFINITY; bMx = Float.NEGATIVE_INFINITY
                                        for (i in bright.indices) {
                                            val idx = bright[i] * 3
                                            val u = LandmarkGeometry.projectOnBasis(tw, vktx[idx], vktx[idx + 1])
                                            if (u < bMn) bMn = u
                                            if (u > bMx) bMx = u
                                        }
                                        e.roll = bMx - bMn
                                    } else { e.yaw = 0f; e.pitch = 0f; e.roll = 0f }
                                    val h = PolygonMath.noIndices
                                    var mnX = Float.POSITIVE_INFINITY; var mnY = Float.POSITIVE_INFINITY
                                    var mxX = Float.NEGATIVE_INFINITY; var mxY = Float.NEGATIVE_INFINITY
                                    var sx = 0f; var sy = 0f
                                    // If noIndices were empty, min and max would stay infinite and
                                    // the centroid would be 0/0, which is NaN.
                                    for (i in h.indices) {
                                        val idx = h[i] * 3
                                        val px = vktx[idx]; val py = vktx[idx + 1]
                                        if (px < mnX) mnX = px
                                        if (px > mxX) mxX = px
                                        if (py < mnY) mnY = py
                                        if (py > mxY) mxY = py
                                        sx += px; sy += py
                                    }
                                    e.minX = mnX; e.maxX = mxX; e.minY = mnY; e.maxY = mxY
                                    val n = h.size
                                    e.centerX = sx / n
                                    e.centerY = sy / n
                                    e.capturedAt = android.os.SystemClock.elapsedRealtime()
                                    t2.trackMotion(e, keyH)
                                    t2.lastKeyframeTs = keyH
                                    // The 12 slots form a ring, so the thirteenth keyframe
                                    // overwrites the oldest.
                                    t2.kfCursor = (slot + 1) % 12
                                }
                            }
                        }

                        // While active, the raw landmarks are compared with the keyframe stored
                        // under the same timestamp, if one is still in the ring.
                        if (t2.getActive()) {
                            val pk = t2.stableLandmarks
                            val found = synchronized(t2.snapshotLock) {
                                var got = false
                                for (i in 0 until 12) {
                                    val entry = t2.keyframes[i]
                                    if (entry.valid && entry.timestamp == keyH) {
                                        System.arraycopy(entry.landmarks, 0, pk, 0, pk.size)
                                        got = true
                                        break
                                    }
                                }
                                got
                            }
                            if (found) {
                                var se = 0f
                                for (i in 0 until 478) {
                                    val dx = t2.retargetA[i * 3] - pk[i * 3]
                                    val dy = t2.retargetA[i * 3 + 1] - pk[i * 3 + 1]
                                    se += Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                                }
                                // Mean per-landmark distance in output pixels. Buckets are 0.25 px
                                // wide, so an mpe of 1.1 lands in bucket 4, and 16 px or more
                                // lands in 63.
                                val mpe = se / 478
                                val vs = if (t2.width > 0 && t2.pixelScale > 0) t2.pixelScale / maxOf(t2.width, t2.height) else 0f
                                val errBucket = (mpe / 0.25f).toInt().coerceIn(0, 63)
                                perf.errorBuckets.incrementAndGet(errBucket)
                                // Stored as a Long in thousandths, because the atomic accumulator
                                // holds integers only.
                                perf.scaledSum.addAndGet((mpe * vs * 1000).toLong())
                                perf.scaledCount.incrementAndGet()
                            }
                        }

                        // Landmarks 4, 152, 473 and 468 are converted to crop UV coordinates and
                        // stored as consecutive x, y pairs.
                        PolygonMath.vertexToCropUv(t2.retargetB, 4, sx, sy, t2.mirrored, t2.sensorRotation, cty, ctx, t2.pointScratch, t2.crop)
                        t2.cornerCache[0] = t2.pointScratch[0]
                        t2.cornerCache[1] = t2.pointScratch[1]
                        PolygonMath.vertexToCropUv(t2.retargetB, 152, sx, sy, t2.mirrored, t2.sensorRotation, cty, ctx, t2.pointScratch, t2.crop)
                        t2.cornerCache[2] = t2.pointScratch[0]
                        t2.cornerCache[3] = t2.pointScratch[1]
                        PolygonMath.vertexToCropUv(t2.retargetB, 473, sx, sy, t2.mirrored, t2.sensorRotation, cty, ctx, t2.pointScratch, t2.crop)
                        t2.cornerCache[4] = t2.pointScratch[0]
                        t2.cornerCache[5] = t2.pointScratch[1]
                        PolygonMath.vertexToCropUv(t2.retargetB, 468, sx, sy, t2.mirrored, t2.sensorRotation, cty, ctx, t2.pointScratch, t2.crop)
                        t2.cornerCache[6] = t2.pointScratch[0]
                        t2.cornerCache[7] = t2.pointScratch[1]

                        t2.sampleIndex = t2.sampleIndex + 1
                    }
                    t2.recordFrame(faceFound = true)
                } else {
                    t2.recordFrame(faceFound = false)
                }

                // Timing is collected only during capture. overheadSum covers the part after
                // inference, from t1 onward.
                if (t2.capture.isEnabled()) {
                    val t2end = System.nanoTime()
                    val durUs = (t2end - t0) / 1000
                    perf.timingSum.addAndGet(durUs)
                    perf.overheadSum.addAndGet((t2end - t1) / 1000)
                    perf.callCount.incrementAndGet()
                    perf.maxTiming.accumulateAndGet(durUs, MaxLongOp())
                }
            }

            val t3 = t2
            // nb is the same landmarkIndices array that the backend reads, so a handed-over frame
            // overwrites the input for the next pass.
            val nb = h
            // Take over a pending frame, if one fits the buffer; otherwise stop the loop.
            frameTime = synchronized(t3.lockRing) {
                val ts = t3.pendingTimestamp
                val iuse = t3.pendingPixels
                if (ts >= 0 && iuse != null) {
                    val len = t3.pendingWidth * t3.pendingHeight
                    if (len <= nb.size) {
                        System.arraycopy(iuse, 0, nb, 0, len)
                        t3.pendingTimestamp = -1L
                        return@synchronized ts
                    }
                }
                -1L
            }
            // Records the start of the taken frame so the next pass can compute its latency.
            if (frameTime >= 0) t3.markSubmitted(frameTime)
        }
    }
}
