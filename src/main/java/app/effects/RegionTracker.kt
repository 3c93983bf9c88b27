package app.effects

// Per-region state for up to four regions sharing 256 slots.
class RegionTracker(regions: List<StickerConfig>) {
    /**
     * At most four regions are tracked; extra configs are ignored.
     */
    val regionCount = minOf(4, regions.size)
    val regions = regions.take(regionCount)
    private val posX = DoubleArray(256)
    private val posY = DoubleArray(256)
    private val velX = DoubleArray(256)
    private val velY = DoubleArray(256)
    private val age = DoubleArray(256)
    private val lifetime = DoubleArray(256)
    private val size = DoubleArray(256)
    private val rotation = DoubleArray(256)
    private val spin = DoubleArray(256)
    private val swayPhase = DoubleArray(256)
    private val frame = DoubleArray(256)
    private val alive = BooleanArray(256)
    private val regionOf = IntArray(256) { -1 }
    private val regionStart = IntArray(4)
    private val regionLength = IntArray(4)
    private val emitRegion = BooleanArray(4)
    private val screenRegion = BooleanArray(4)
    private val regionArea = IntArray(4)
    private val regionIndices: Array<IntArray> = Array(4) { IntArray(0) }
    private val regionProgress = DoubleArray(4)
    private val regionLevel = IntArray(4)
    private val rngState = IntArray(4)
    private val regionScale = IntArray(4) { 1 }
    private val regionCounter = IntArray(4)
    private val regionHits = IntArray(4)
    private val regionFrames = IntArray(4)
    val regionFirstQuad = IntArray(4)
    val regionQuadCount = IntArray(4)
    private val targetX = DoubleArray(2)
    private val targetY = DoubleArray(2)
    private val velocityX = DoubleArray(2)
    private val velocityY = DoubleArray(2)

    // Linear congruential generator per region, returns a value in [0, 1).
    fun nextRandom(i: Int): Double {
        rngState[i] = ((rngState[i] * 1664525) + 1013904223)
        // Masking reads the wrapped Int state as unsigned, so negative states still map into [0,
        // 1).
        return ((rngState[i].toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0)
    }
    init {
        var offset = 0
        for (i in 0 until (regionCount)) {
            // Anchor landmarks of the region; screen-anchored regions have none.
            regionIndices[i] = (if (((i >= regionCount) || ((regions[i].anchor == "screen")))) intArrayOf() else (regionMap.getValue(regions[i].anchor)))
            regionStart[i] = offset
            // Slots are handed out in order: each region gets max slots, cut to what remains
            // of 256 and never negative.
            regionLength[i] = maxOf(0, minOf(regions[i].max, (256 - offset)))
            run {
                var clear = offset
                val clearEnd = (offset + regionLength[i])
                while ((clear < clearEnd)) {
                    // Marks slots owned by this region; slots no region claims keep -1.
                    regionOf[clear] = i
                    clear += 1
                }
            }
            offset += regionLength[i]
            emitRegion[i] = regions[i].triggerAction.equals("emit")
            screenRegion[i] = regions[i].anchor.equals("screen")
            regionArea[i] = (regions[i].width * regions[i].height)
        }
        // A null seed list keeps every regionScale at its initial 1.
        reset(null)
    }
    fun reset(seeds: IntArray?) {
        alive.fill(false)
        for (i in arrayOf(posX, posY, velX, velY, age, lifetime).indices) {
            arrayOf(posX, posY, velX, velY, age, lifetime)[i].fill(0.0)
        }
        for (i in arrayOf(size, rotation, spin, swayPhase, frame).indices) {
            arrayOf(size, rotation, spin, swayPhase, frame)[i].fill(0.0)
        }
        var i = 0
        if (seeds != null) {
            while ((i < 4)) {
                // Missing seeds default to 1; with null seeds the previous scales are kept.
                regionScale[i] = (if (i < seeds.size) seeds[i] else 1)
                i += 1
            }
        }
        i = 0
        while ((i < 4)) {
            regionProgress[i] = 0.0
            regionCounter[i] = 0
            regionHits[i] = 0
            regionFrames[i] = 0
            regionFirstQuad[i] = 0
            regionQuadCount[i] = 0
            regionLevel[i] = regionScale[i]
            // Seed mixed with the golden-ratio constant per region.
            rngState[i] = ((if (i < regionCount) regions[i].seed.toInt() else 0) xor (0x9E3779B9.toInt() * (i + 1)))
            i += 1
        }
    }
    /**
     * Emitter step: ages, moves and spawns the particles of every region over [dt] seconds and
     * writes their quads into [out] (40 floats each: 4 corners of x, y, u, v, premultiplied rgba,
     * frame, 0; output space 0..1, y up), region after region; [regionFirstQuad]/[regionQuadCount] get each
     * region's first quad and quad count, and the total is returned. [points] holds landmark
     * x, y pairs in the same space (null: no face, anchored regions spawn nothing); [triggered] is
     * each region's trigger state, whose rising edge fires an "emit" region's burst. [aspect] is
     * width / height, so sizes (in widths) stay square. Age and lifetime are in seconds, rotation
     * in degrees.
     */
    fun step(dt: Double, points: FloatArray?, triggered: BooleanArray, aspect: Double, out: DoubleArray): Int {
        var quads = 0
        for (i in 0 until regionCount) {
            val cfg = regions[i]
            var ax = cfg.offset?.getOrNull(0) ?: 0.0
            var ay = cfg.offset?.getOrNull(1) ?: 0.0
            var anchored = screenRegion[i]
            if (!anchored && points != null && regionIndices[i].isNotEmpty()) {
                var sx = 0.0
                var sy = 0.0
                for (id in regionIndices[i]) { sx += points[id * 2]; sy += points[id * 2 + 1] }
                ax += sx / regionIndices[i].size
                ay += sy / regionIndices[i].size
                anchored = true
            }
            val on = i < triggered.size && triggered[i]
            // Emit regions burst on the trigger's rising edge; the others burst once and stream.
            if (emitRegion[i]) regionLevel[i] = if (on && regionHits[i] == 0) regionScale[i] else 0
            else regionProgress[i] += cfg.rate * dt
            regionHits[i] = if (on) 1 else 0
            var due = regionLevel[i] * cfg.burst + regionProgress[i].toInt()
            regionLevel[i] = 0
            regionProgress[i] -= regionProgress[i].toInt()
            val first = regionStart[i]
            val end = first + regionLength[i]
            regionFirstQuad[i] = quads
            for (s in first until end) {
                if (!alive[s] && due > 0 && anchored) {
                    spawn(i, s, cfg, ax, ay)
                    due--
                }
                if (!alive[s]) continue
                age[s] += dt
                if (age[s] >= lifetime[s]) {
                    alive[s] = false
                    continue
                }
                val gravity = cfg.gravity
                velX[s] = (velX[s] + (gravity?.getOrNull(0) ?: 0.0) * dt) * maxOf(0.0, 1 - cfg.drag * dt)
                velY[s] = (velY[s] + (gravity?.getOrNull(1) ?: 0.0) * dt) * maxOf(0.0, 1 - cfg.drag * dt)
                posX[s] += velX[s] * dt
                posY[s] += velY[s] * dt
                rotation[s] += spin[s] * dt
                writeQuad(cfg, s, aspect, out, quads * 40)
                quads++
            }
            regionQuadCount[i] = quads - regionFirstQuad[i]
            regionCounter[i] = regionQuadCount[i]
            regionFrames[i]++
        }
        return quads
    }

    private fun spawn(i: Int, s: Int, cfg: StickerConfig, ax: Double, ay: Double) {
        val ext = cfg.extent
        val ex = ext?.getOrNull(0) ?: 0.0
        val ey = ext?.getOrNull(1) ?: ex
        when (cfg.shape) {
            "circle" -> {
                val a = nextRandom(i) * 2 * Math.PI
                val r = Math.sqrt(nextRandom(i)) * ex
                posX[s] = ax + Math.cos(a) * r
                posY[s] = ay + Math.sin(a) * r
            }
            "point" -> { posX[s] = ax; posY[s] = ay }
            else -> {
                posX[s] = ax + (nextRandom(i) * 2 - 1) * ex
                posY[s] = ay + (nextRandom(i) * 2 - 1) * ey
            }
        }
        val speed = range(i, cfg.speed)
        val dir = Math.toRadians(cfg.directionDeg + (nextRandom(i) - 0.5) * cfg.spreadDeg)
        velX[s] = Math.cos(dir) * speed
        velY[s] = Math.sin(dir) * speed
        age[s] = 0.0
        lifetime[s] = maxOf(range(i, cfg.lifeMs), 1.0) / 1000.0
        size[s] = range(i, cfg.size)
        rotation[s] = range(i, cfg.rotationDeg)
        spin[s] = range(i, cfg.spinDegPerS)
        swayPhase[s] = nextRandom(i) * 2 * Math.PI
        frame[s] = minOf((nextRandom(i) * maxOf(cfg.depth, 1)).toInt(), maxOf(cfg.depth, 1) - 1).toDouble()
        alive[s] = true
    }

    /** A value between the two ends of [r] (one value: that value; none: 0). */
    private fun range(i: Int, r: DoubleArray?): Double {
        if (r == null || r.isEmpty()) return 0.0
        val lo = r[0]
        return lo + (r.getOrElse(1) { lo } - lo) * nextRandom(i)
    }

    private fun writeQuad(cfg: StickerConfig, s: Int, aspect: Double, out: DoubleArray, o: Int) {
        val t = age[s] / lifetime[s]
        val cx = posX[s] + cfg.swayAmp * Math.sin(2 * Math.PI * cfg.swayHz * age[s] + swayPhase[s])
        val cy = posY[s]
        val half = size[s] / 2
        val a = Math.toRadians(rotation[s])
        val cos = Math.cos(a)
        val sin = Math.sin(a)
        // Fades in over the first fadeInFrac of its life and out over the last quarter.
        val fade = (if (cfg.fadeInFrac > 0) minOf(1.0, t / cfg.fadeInFrac) else 1.0) * minOf(1.0, (1 - t) * 4)
        val c0 = cfg.colorStart
        val c1 = cfg.colorEnd ?: c0
        for (corner in 0 until 4) {
            val dx = (if (corner and 1 != 0) 1 else -1) * half
            val dy = (if (corner and 2 != 0) -1 else 1) * half
            val b = o + corner * 10
            out[b] = cx + dx * cos - dy * sin
            out[b + 1] = cy + (dx * sin + dy * cos) * aspect
            out[b + 2] = if (corner and 1 != 0) 1.0 else 0.0
            out[b + 3] = if (corner and 2 != 0) 1.0 else 0.0
            val alpha = (channel(c0, c1, 3, t) ?: 1.0) * fade
            for (k in 0 until 3) out[b + 4 + k] = (channel(c0, c1, k, t) ?: 1.0) * alpha
            out[b + 7] = alpha
            out[b + 8] = frame[s]
            out[b + 9] = 0.0
        }
    }

    private fun channel(c0: DoubleArray?, c1: DoubleArray?, k: Int, t: Double): Double? {
        val a = c0?.getOrNull(k) ?: return null
        val b = c1?.getOrNull(k) ?: a
        return a + (b - a) * t
    }

    companion object {

        private val regionMap: Map<String, IntArray> = mapOf(
            "forehead" to intArrayOf(10), "eyeLeft" to intArrayOf(263, 362),
            "eyeRight" to intArrayOf(33, 133), "nose" to intArrayOf(4),
            "cheekLeft" to intArrayOf(425), "cheekRight" to intArrayOf(205),
            "mouth" to intArrayOf(13, 14), "chin" to intArrayOf(152)
        )
    }
}
