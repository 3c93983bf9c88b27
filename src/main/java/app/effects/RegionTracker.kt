package app.effects

// Per-region state for up to four regions sharing 256 slots.
class RegionTracker(regions: List<StickerConfig>) {
    /**
     * At most four regions are tracked; extra configs are ignored.
     */
    val regionCount = minOf(4, regions.size)
    val regions = regions.take(regionCount)
    private val sumX = DoubleArray(256)
    private val sumY = DoubleArray(256)
    private val sumXX = DoubleArray(256)
    private val sumXY = DoubleArray(256)
    private val sumYY = DoubleArray(256)
    private val sumZ = DoubleArray(256)
    private val meanX = DoubleArray(256)
    private val meanY = DoubleArray(256)
    private val varX = DoubleArray(256)
    private val varY = DoubleArray(256)
    private val covXY = DoubleArray(256)
    private val visited = BooleanArray(256)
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
    val regionSteps = IntArray(4)
    val regionMarks = IntArray(4)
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
            // Slots are handed out in order: each region gets endFrame slots, cut to what remains
            // of 256 and never negative.
            regionLength[i] = maxOf(0, minOf(regions[i].endFrame, (256 - offset)))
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
        visited.fill(false)
        for (i in arrayOf(sumX, sumY, sumXX, sumXY, sumYY, sumZ).indices) {
            arrayOf(sumX, sumY, sumXX, sumXY, sumYY, sumZ)[i].fill(0.0)
        }
        for (i in arrayOf(meanX, meanY, varX, varY, covXY).indices) {
            arrayOf(meanX, meanY, varX, varY, covXY)[i].fill(0.0)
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
            regionSteps[i] = 0
            regionMarks[i] = 0
            regionLevel[i] = regionScale[i]
            // Seed mixed with the golden-ratio constant per region.
            rngState[i] = ((if (i < regionCount) regions[i].seed.toInt() else 0) xor (0x9E3779B9.toInt() * (i + 1)))
            i += 1
        }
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
