/*
 * Runs face-tracking passes on the given backend, starting with frameTimeMs and continuing with
 * any frame left pending in the tracker until none fits. Each pass calls backend.h, adds latency
 * and timing to the tracker's atomic perf counters and, when tracker.diagnostics reports a face,
 * rescales landmarks, updates a normalized crop box, smooths the points, builds overlay mesh
 * geometry once, and either stores keyframes or measures error against them, depending on
 * getActive(). Nearly all state lives in FaceTrackerEngine. stateLock guards cropRect,
 * snapshotLock guards the keyframe ring, and lockRing guards the pending-frame handoff.
 */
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

    /**
     * A negative frameTimeMs skips the loop entirely, so no backend call, stats or handoff happen.
     */
    override fun invoke(backend: InferenceBackend) {
        var frameTime = frameTimeMs
        // Keeps processing while a newer pending frame is handed over at the end of each pass.
        while (frameTime >= 0) {
            // The constructor's width and height convert diagnostics landmarks to 0..1, and
            // tracker.width and tracker.height then scale them back to tracker pixels.
            val bw = width
            val bh = height
            val perf = tracker.perf

            // The labelled block lets the failure path jump to the pending-frame handoff below
            // with return@frame, instead of leaving invoke and abandoning queued frames.
            run frame@{
                // t0 starts the whole-pass timing, which is used only when capture is enabled at
                // the end.
                val t0 = System.nanoTime()

                try {
                    backend.h(
                        landmarkIndices,
                        tracker.diagnostics, tracker.queueDepth)
                } catch (e: Throwable) {
                    // Any Throwable from the backend counts as a frame with no face: the frame
                    // index still advances, this frame's latency entry is consumed and discarded,
                    // and the timing block is skipped.
                    tracker.lastFrameIndex++

                    tracker.takeLatencyNs(frameTime)
                    tracker.updatePresence(android.os.SystemClock.elapsedRealtime(), present = false)
                    tracker.recordFrame(faceFound = false)
                    return@frame
                }

                // Only a non-negative latency is recorded; a negative result leaves every latency
                // statistic untouched.
                val latencyNs = tracker.takeLatencyNs(frameTime)
                if (latencyNs >= 0) {
                    perf.latencySum.addAndGet(latencyNs)
                    perf.sampleCount.incrementAndGet()
                    perf.scaleAccum.updateAndGet(LongClampOperator(latencyNs, 0))
                    // Buckets are 4 ms wide after integer division, so 9_500_000 ns gives 9 ms,
                    // then 9 / 4 = 2, which is bucket 2. Anything of 256 ms or more lands in
                    // bucket 63.
                    val bucket = (latencyNs / 1_000_000 / 4).toInt().coerceIn(0, 63)
                    perf.bucketCounts.incrementAndGet(bucket)

                    val sampleMs = latencyNs / 1_000_000f
                    // A smoothedLatencyMs of zero or below is treated as unset, so the first
                    // sample is stored directly instead of blended.
                    tracker.smoothedLatencyMs = if (tracker.smoothedLatencyMs <= 0) sampleMs
                    else lerp(sampleMs, tracker.smoothedLatencyMs, 0.05f, tracker.smoothedLatencyMs)
                }

                // t1 splits the pass: overheadSum later measures from here to the end, which
                // excludes the inference call.
                val t1 = System.nanoTime()

                val present = tracker.diagnostics.present
                // wasPresent is read before updatePresence overwrites it. This lets the code below
                // tell a reappearing face, whose filters and velocities are reset, from a
                // continuing one.
                val wasActive = tracker.wasPresent
                tracker.updatePresence(android.os.SystemClock.elapsedRealtime(), present)

                if (present) {
                    val d = tracker.diagnostics
                    val tw = tracker.width
                    val th = tracker.height
                    // If the tracker size is unset, all landmark work is skipped, but the frame is
                    // still recorded as face found.
                    if (tw > 0 && th > 0) {
                        val normW = bw.toFloat()
                        val normH = bh.toFloat()

                        // Each landmark is an x, y, z triple. For example, with bw 640 and tw
                        // 1280, x 320 becomes 0.5 and then 640. z is scaled by the width ratio, so
                        // it stays in x's units.
                        for (i in 0 until 478) {
                            val d0 = d.landmarks[i * 3] / normW
                            val d1 = d.landmarks[i * 3 + 1] / normH
                            tracker.retargetA[i * 3] = d0 * tw
                            tracker.retargetA[i * 3 + 1] = d1 * th
                            tracker.retargetA[i * 3 + 2] = d.landmarks[i * 3 + 2] / normW * tw
                        }

                        tracker.lastScale = Float.NaN
                        tracker.fallbackScale = Float.NaN

                        val sx = tracker.width
                        val sy = tracker.height
                        val pan = tracker.pan
                        val zoom = tracker.zoom
                        if (sx > 0f && sy > 0f) {
                            val n = 478
                            var mnX = Float.MAX_VALUE; var mnY = Float.MAX_VALUE
                            var mxX = -Float.MAX_VALUE; var mxY = -Float.MAX_VALUE
                            // The box is the min and max of all 478 points, divided by the tracker
                            // size, so the values are roughly 0..1.
                            for (i in 0 until n) {
                                val nx = tracker.retargetA[i * 3] / sx
                                val ny = tracker.retargetA[i * 3 + 1] / sy
                                if (nx < mnX) mnX = nx; if (nx > mxX) mxX = nx
                                if (ny < mnY) mnY = ny; if (ny > mxY) mxY = ny
                            }
                            tracker.cropLeft = mnX
                            tracker.cropTop = mnY
                            tracker.cropRight = mxX
                            tracker.cropBottom = mxY
                            tracker.sampleCount = tracker.sampleCount + 1
                            val fw = tracker.rawWidth.toFloat()
                            val pxMinX: Float
                            val pxMaxX: Float
                            // With positive pan and rawWidth, only the x bounds are remapped as (n
                            // * rawWidth + zoom) / pan. For example, 0.25 with rawWidth 1000, zoom
                            // 50 and pan 1200 gives (250 + 50) / 1200 = 0.25. The y bounds stay as
                            // they are.
                            if (pan > 0f && fw > 0f) {
                                val translateX = zoom
                                pxMinX = (mnX * fw + translateX) / pan
                                pxMaxX = (mxX * fw + translateX) / pan
                            } else { pxMinX = mnX; pxMaxX = mxX }
                            // The four clamped values and cropStamp are written under one lock, so
                            // a reader holding stateLock sees them all from the same frame.
                            synchronized(tracker.stateLock) {
                                tracker.cropRect[0] = pxMinX.coerceIn(0f, 1f)
                                tracker.cropRect[1] = mnY.coerceIn(0f, 1f)
                                tracker.cropRect[2] = pxMaxX.coerceIn(0f, 1f)
                                tracker.cropRect[3] = mxY.coerceIn(0f, 1f)
                                tracker.cropStamp = android.os.SystemClock.elapsedRealtime()
                            }
                        }
                        // On reappearance, every filter restarts uninitialized, so smoothing does
                        // not pull from the position held before the face was lost.
                        if (!wasActive) {
                            for (f in tracker.toneState.filters) {
                                f.initialized = false
                                f.value = 0f
                                f.lastTime = Float.NaN
                            }
                        }
                        // Frame time is in ms, so 1500 becomes t = 1.5 for the filters.
                        val t = frameTime / 1000f
                        val pixelScale = tracker.pixelScale
                        // The cutoff is pushed to all filters only when the ratio changes. For
                        // example, pixelScale 640 on a 1280x720 tracker gives ratio 0.5 and cutoff
                        // 0.1. The comparison uses exact float equality.
                        if (pixelScale > 0 && sx > 0) {
                            val maxWh = maxOf(sx, sy)
                            val ratio = pixelScale / maxWh
                            if (ratio != tracker.smoothedAspect) {
                                val cutoff = 0.2f * ratio
                                val toneState = tracker.toneState
                                val filters = toneState.filters; for (i in filters.indices) filters[i].cutoff = cutoff
                                tracker.smoothedAspect = ratio
                            }
                        }
                        val filters = tracker.toneState.filters
                        val src = tracker.retargetA
                        val dst = tracker.retargetC
                        // Steps over x, y, z triples, so filters.size must be a multiple of 3 and
                        // no larger than retargetA.
                        for (i in 0 until filters.size step 3) {
                            dst[i] = filters[i].filter(src[i], t)
                            dst[i + 1] = filters[i + 1].filter(src[i + 1], t)
                            dst[i + 2] = filters[i + 2].filter(src[i + 2], t)
                        }

                        // retargetB receives the unsmoothed retargetA, not the filtered
                        // retargetC. Everything below reads retargetB.
                        System.arraycopy(tracker.retargetA, 0, tracker.retargetB, 0, tracker.retargetA.size)
                        val mesh = tracker.overlayMesh
                        mesh.apply {
                            // Zone geometry is built once, from the first tracked frame.
                            if (landmarkMap == null) {
                                // A LinkedHashMap keeps insertion order, so the hole draw calls
                                // below follow eyes, brows, then lips.
                                val map = LinkedHashMap<String, IntArray>()
                                map["leftEye"] = PolygonMath.monotoneHullIndices(PolygonMath.leftEyeIndices, tracker.retargetB, sx, sy)
                                map["rightEye"] = PolygonMath.monotoneHullIndices(PolygonMath.rightEyeIndices, tracker.retargetB, sx, sy)
                                map["leftEyebrow"] = PolygonMath.monotoneHullIndices(PolygonMath.leftEyebrowIndices, tracker.retargetB, sx, sy)
                                map["rightEyebrow"] = PolygonMath.monotoneHullIndices(PolygonMath.rightEyebrowIndices, tracker.retargetB, sx, sy)
                                map["lips"] = PolygonMath.monotoneHullIndices(PolygonMath.lipIndices, tracker.retargetB, sx, sy)
                                landmarkMap = map
                                val draws = ArrayList<DrawCall>()
                                val weights = ArrayList<Float>()
                                // This block adds 1 + 36 + 1 = 38 weights, while the draw count is
                                // ovalIndices.size + 2. The two agree when ovalIndices holds 36
                                // entries.
                                run {
                                    val offset = weights.size
                                    weights.add(1.0f)
                                    for (i in 0 until 36) weights.add(1.0f)
                                    weights.add(1.0f)
                                    val indices = PolygonMath.ovalIndices
                                    draws.add(DrawCall(GLES20.GL_TRIANGLE_FAN, "oval", "oval", offset, indices.size + 2))
                                }
                                run {
                                    val offset = weights.size
                                    val collar = PolygonMath.jawIndices
                                    // The collar adds two weights per jaw index, 1.0 then 0.35,
                                    // which matches the strip's jawIndices.size * 2 vertex count.
                                    for (i in collar.indices) { weights.add(1.0f); weights.add(0.35f) }
                                    val indices = PolygonMath.jawIndices
                                    draws.add(DrawCall(GLES20.GL_TRIANGLE_STRIP, "collar", "jaw", offset, indices.size * 2))
                                }
                                // Each hole gets weight 0 on every vertex. offset is the running
                                // weight count, so each DrawCall points at its first vertex in
                                // vertexWeights.
                                for ((key, indices) in map) {
                                    val offset = weights.size
                                    weights.add(0.0f)
                                    for (i in indices.indices) weights.add(0.0f)
                                    weights.add(0.0f)
                                    draws.add(DrawCall(GLES20.GL_TRIANGLE_FAN, "hole", key, offset, indices.size + 2))
                                }
                                // Each vertex takes three floats, and only slot 2 holds the
                                // weight, so weight i sits at data[i * 3 + 2]. The other slots
                                // stay 0.
                                val data = FloatArray(weights.size * 3)
                                for (i in weights.indices) data[i * 3 + 2] = weights[i]
                                vertexWeights = data
                                drawCalls = draws
                            }
                        }

                        val now = android.os.SystemClock.elapsedRealtime()
                        // On reappearance, no deltas are taken. Otherwise the x and y deltas are
                        // per ms of elapsedRealtime: a 10 px move over dt 20 stores 0.5. When dt
                        // is 0 or below, the old deltas and prevValid are kept.
                        if (!wasActive) {
                            tracker.prevValid = false
                        } else if (tracker.prevValid || tracker.lastResultTimeNs > 0L) {
                            val dt = now - tracker.lastResultTimeNs
                            if (dt > 0L) {
                                for (i in 0 until 478) {
                                    tracker.smoothedLandmarks[i * 3] = (tracker.retargetB[i * 3] - tracker.selectedLandmarks[i * 3]) / dt
                                    tracker.smoothedLandmarks[i * 3 + 1] = (tracker.retargetB[i * 3 + 1] - tracker.selectedLandmarks[i * 3 + 1]) / dt
                                }
                                tracker.prevValid = true
                            }
                        }
                        // This must follow the delta loop, because selectedLandmarks still holds
                        // the previous frame's points there. From here it becomes the base for the
                        // next frame.
                        System.arraycopy(tracker.retargetB, 0, tracker.selectedLandmarks, 0, tracker.retargetB.size)
                        tracker.lastResultTimeNs = now
                        tracker.lastFrameTimeNs = frameTime

                        if (!tracker.getActive()) {
                            val points = tracker.retargetB
                            // Capture runs under snapshotLock, the same lock the active branch
                            // reads keyframes under.
                            synchronized(tracker.snapshotLock) {
                                // A frame is skipped when its time is more than 30000 from
                                // elapsedRealtime, or when it is not newer than the last keyframe.
                                // A negative lastKeyframeTs means no keyframe has been stored yet.
                                val stale = kotlin.math.abs(android.os.SystemClock.elapsedRealtime() - frameTime) > 30000L
                                val lastT = tracker.lastKeyframeTs
                                if (!stale && !(lastT >= 0 && frameTime <= lastT)) {
                                    // keyframes is used as a ring of 12 slots, and the oldest slot
                                    // is overwritten once it wraps.
                                    val slot = tracker.kfCursor
                                    val e = tracker.keyframes[slot]
                                    System.arraycopy(points, 0, e.landmarks, 0, points.size)
                                    e.timestamp = frameTime
                                    e.valid = true
                                    LandmarkGeometry.fillBasis(points, tracker.faceFrame)
                                    val basis = tracker.faceFrame
                                    e.size = basis.scale
                                    // The keyframe scale is the face scale (eye-corner span 33-263, px).
                                    e.scale = e.size
                                    // A scale of 0 or below zeroes the three angles instead of
                                    // dividing by it.
                                    if (e.size > 0) {
                                        // The offsets are raw array positions: 39 and 40 are x and
                                        // y of landmark 13, and 42 and 43 are those of landmark
                                        // 14. Their distance is divided by the basis scale.
                                        e.yaw = Math.hypot(
                                            (points[39] - points[42]).toDouble(), (points[40] - points[43]).toDouble()).toFloat() /
                                            basis.scale
                                        val bleft = PigeonApi.leftEyebrowIndices
                                        val bright = PigeonApi.rightEyebrowIndices
                                        var bMn = Float.POSITIVE_INFINITY
                                        var bMx = Float.NEGATIVE_INFINITY
                                        // pitch is the spread (max minus min) of the left-brow
                                        // points projected onto the basis, and roll is the same
                                        // for the right brow. Only x and y are projected.
                                        for (i in bleft.indices) {
                                            val idx = bleft[i] * 3
                                            val u = LandmarkGeometry.projectOnBasis(basis, points[idx], points[idx + 1])
                                            if (u < bMn) bMn = u
                                            if (u > bMx) bMx = u
                                        }
                                        e.pitch = bMx - bMn
                                        bMn = Float.POSITIVE_INFINITY; bMx = Float.NEGATIVE_INFINITY
                                        for (i in bright.indices) {
                                            val idx = bright[i] * 3
                                            val u = LandmarkGeometry.projectOnBasis(basis, points[idx], points[idx + 1])
                                            if (u < bMn) bMn = u
                                            if (u > bMx) bMx = u
                                        }
                                        e.roll = bMx - bMn
                                    } else { e.yaw = 0f; e.pitch = 0f; e.roll = 0f }
                                    val oval = PolygonMath.ovalIndices
                                    var mnX = Float.POSITIVE_INFINITY; var mnY = Float.POSITIVE_INFINITY
                                    var mxX = Float.NEGATIVE_INFINITY; var mxY = Float.NEGATIVE_INFINITY
                                    var sx = 0f; var sy = 0f
                                    // If ovalIndices were empty, min and max would stay infinite and
                                    // the centroid would be 0/0, which is NaN.
                                    for (i in oval.indices) {
                                        val idx = oval[i] * 3
                                        val px = points[idx]; val py = points[idx + 1]
                                        if (px < mnX) mnX = px
                                        if (px > mxX) mxX = px
                                        if (py < mnY) mnY = py
                                        if (py > mxY) mxY = py
                                        sx += px; sy += py
                                    }
                                    // The box and centroid cover only the oval landmarks.
                                    e.minX = mnX; e.maxX = mxX; e.minY = mnY; e.maxY = mxY
                                    val n = oval.size
                                    e.centerX = sx / n
                                    e.centerY = sy / n
                                    e.capturedAt = android.os.SystemClock.elapsedRealtime()
                                    // trackMotion runs inside the lock, before lastKeyframeTs is
                                    // moved to this frame.
                                    tracker.trackMotion(e, frameTime)
                                    tracker.lastKeyframeTs = frameTime
                                    // The cursor wraps from slot 11 back to 0.
                                    tracker.kfCursor = (slot + 1) % 12
                                }
                            }
                        }

                        if (tracker.getActive()) {
                            val stored = tracker.stableLandmarks
                            // Only a keyframe with exactly this frame's timestamp matches. It is
                            // copied under the lock, so the capture branch cannot rewrite it
                            // mid-copy.
                            val found = synchronized(tracker.snapshotLock) {
                                var got = false
                                for (i in 0 until 12) {
                                    val entry = tracker.keyframes[i]
                                    if (entry.valid && entry.timestamp == frameTime) {
                                        System.arraycopy(entry.landmarks, 0, stored, 0, stored.size)
                                        got = true
                                        break
                                    }
                                }
                                got
                            }
                            if (found) {
                                // The error is the mean Euclidean x, y distance over 478 points
                                // between the unsmoothed retargetA and the stored keyframe.
                                var errorSum = 0f
                                for (i in 0 until 478) {
                                    val dx = tracker.retargetA[i * 3] - stored[i * 3]
                                    val dy = tracker.retargetA[i * 3 + 1] - stored[i * 3 + 1]
                                    errorSum += Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                                }
                                val mpe = errorSum / 478
                                val pixelRatio = if (tracker.width > 0 && tracker.pixelScale > 0) tracker.pixelScale / maxOf(tracker.width, tracker.height) else 0f
                                // Buckets are 0.25 px wide, so an mpe of 1.3 gives bucket 5, and
                                // large errors clamp to 63.
                                val errBucket = (mpe / 0.25f).toInt().coerceIn(0, 63)
                                perf.errorBuckets.incrementAndGet(errBucket)
                                // When the tracker size or pixelScale is unset, pixelRatio is 0.
                                // The sum then gains 0, but scaledCount still increments.
                                perf.scaledSum.addAndGet((mpe * pixelRatio * 1000).toLong())
                                perf.scaledCount.incrementAndGet()
                            }
                        }

                        // Landmarks 4, 152, 473 and 468 each map through vertexToCropUv into
                        // pointScratch. Because that buffer is reused, each pair must be copied
                        // into cornerCache before the next call.
                        PolygonMath.vertexToCropUv(tracker.retargetB, 4, sx, sy, tracker.mirrored, tracker.sensorRotation, zoom, pan, tracker.pointScratch, tracker.crop)
                        tracker.cornerCache[0] = tracker.pointScratch[0]
                        tracker.cornerCache[1] = tracker.pointScratch[1]
                        PolygonMath.vertexToCropUv(tracker.retargetB, 152, sx, sy, tracker.mirrored, tracker.sensorRotation, zoom, pan, tracker.pointScratch, tracker.crop)
                        tracker.cornerCache[2] = tracker.pointScratch[0]
                        tracker.cornerCache[3] = tracker.pointScratch[1]
                        PolygonMath.vertexToCropUv(tracker.retargetB, 473, sx, sy, tracker.mirrored, tracker.sensorRotation, zoom, pan, tracker.pointScratch, tracker.crop)
                        tracker.cornerCache[4] = tracker.pointScratch[0]
                        tracker.cornerCache[5] = tracker.pointScratch[1]
                        PolygonMath.vertexToCropUv(tracker.retargetB, 468, sx, sy, tracker.mirrored, tracker.sensorRotation, zoom, pan, tracker.pointScratch, tracker.crop)
                        tracker.cornerCache[6] = tracker.pointScratch[0]
                        tracker.cornerCache[7] = tracker.pointScratch[1]

                        // sampleIndex advances only on passes that went through the full landmark
                        // path.
                        tracker.sampleIndex = tracker.sampleIndex + 1
                    }
                    // This is reached whenever a face is present, even if the tracker-size check
                    // skipped the landmark work.
                    tracker.recordFrame(faceFound = true)
                } else {
                    tracker.recordFrame(faceFound = false)
                }

                // Timing is recorded only while capture is enabled. durUs covers the whole pass
                // from t0, and the overhead covers only the part after t1.
                if (tracker.capture.isEnabled()) {
                    val t2end = System.nanoTime()
                    val durUs = (t2end - t0) / 1000
                    perf.timingSum.addAndGet(durUs)
                    perf.overheadSum.addAndGet((t2end - t1) / 1000)
                    perf.callCount.incrementAndGet()
                    perf.maxTiming.accumulateAndGet(durUs, MaxLongOp())
                }
            }

            // landmarkIndices is the same array that the backend reads, so a handed-over frame
            // overwrites the input for the next pass.
            // Take over a pending frame, if one fits the buffer; otherwise stop the loop.
            frameTime = synchronized(tracker.lockRing) {
                // The handoff happens under lockRing. A pending frame is taken only when its
                // timestamp is non-negative, its pixels are set and width * height fits
                // landmarkIndices (640x480 needs 307200 slots). Clearing pendingTimestamp stops
                // the same frame from being taken twice. A frame that does not fit stays pending,
                // and the loop ends.
                val ts = tracker.pendingTimestamp
                val pending = tracker.pendingPixels
                if (ts >= 0 && pending != null) {
                    val len = tracker.pendingWidth * tracker.pendingHeight
                    if (len <= landmarkIndices.size) {
                        System.arraycopy(pending, 0, landmarkIndices, 0, len)
                        tracker.pendingTimestamp = -1L
                        return@synchronized ts
                    }
                }
                -1L
            }
            // markSubmitted is called outside lockRing, only for a frame that was taken, and
            // before its pass runs.
            if (frameTime >= 0) tracker.markSubmitted(frameTime)
        }
    }
}
