/*
 * A function object whose behaviour is fixed by kind at construction. Kind 0 reads asset text;
 * every other kind records one timing sample in nanoseconds on the owner renderer. Kinds 1, 2 and
 * 5 each add to a sum and count held in plain owner fields, log the mean in milliseconds once 120
 * samples have built up, and then reset. Kinds 3, 4, 6, 7 and 8, and any kind not listed, add to
 * an atomic sum, max and count in owner.stats. The argument must be a String for kind 0 and a
 * Number otherwise, or the cast throws.
 */
package app.effects

class StatsUpdater(
    private val owner: BeautyRenderer,
    private val kind: Int
) : (Any?) -> Any? {
    /**
     * Returns the asset text for kind 0 and Unit for every other kind.
     */
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> return FaceMeshUtils.readAssetText(
                owner.context,
                (value as String)
            )
            1 -> {
                val time = (value as Number).toLong()
                val totalTime = owner.durationNanos + time
                owner.durationNanos = totalTime
                // flashMode holds this window's sample count.
                val count = owner.flashMode + 1
                owner.flashMode = count
                // 120 samples totalling 240,000,000 ns log 240,000,000 / 1,000,000 / 120 = 2.000
                // ms with n=120.
                if (count >= 120) {
                    EffectsLog.log(
                        1, "PARTICLE_GPU particleGpuMs=%.3f n=%d",
                        arrayOf(((totalTime).toDouble() / 1_000_000.0) / count,
                        owner.flashMode)
                    )
                    // Resetting both fields starts the next 120-sample window from zero.
                    owner.durationNanos = 0L
                    owner.flashMode = 0
                }
                return Unit
            }
            2 -> {
                val time = (value as Number).toLong()
                val totalTime = owner.lastUpdateNanos + time
                owner.lastUpdateNanos = totalTime
                // The same windowed mean as kind 1, using lastUpdateNanos as the sum and
                // frameIndex as the count.
                val count = owner.frameIndex + 1
                owner.frameIndex = count
                if (count >= 120) {
                    EffectsLog.log(
                        1, "POSTFX_GPU postFxGpuMs=%.3f n=%d",
                        arrayOf(((totalTime).toDouble() / 1_000_000.0) / count,
                        owner.frameIndex)
                    )
                    owner.lastUpdateNanos = 0L
                    owner.frameIndex = 0
                }
                return Unit
            }
            3 -> {
                val time = (value as Number).toLong()
                val stats = owner.stats
                stats.sumRender.addAndGet(time)
                // Sum and count are atomic adds, so sum divided by count gives the mean render
                // time. The max field is updated through LongClampOperator built from this sample.
                stats.maxRender.updateAndGet(LongClampOperator(time, 12))
                stats.renderCount.incrementAndGet()
                return Unit
            }
            4 -> {
                val time = (value as Number).toLong()
                val stats = owner.stats
                stats.sumEncode.addAndGet(time)
                // Same accumulation as kind 3, into the encode fields.
                stats.maxEncode.updateAndGet(LongClampOperator(time, 11))
                stats.encodeCount.incrementAndGet()
                return Unit
            }
            5 -> {
                val time = (value as Number).toLong()
                val totalTime = owner.lastRequestTimestamp + time
                owner.lastRequestTimestamp = totalTime
                // The same windowed mean as kind 1, using lastRequestTimestamp as the sum and
                // lastStatus as the count.
                val count = owner.lastStatus + 1
                owner.lastStatus = count
                if (count >= 120) {
                    EffectsLog.log(
                        1, "V1_GPU v1GpuMs=%.3f n=%d",
                        arrayOf(((totalTime).toDouble() / 1_000_000.0) / count,
                        owner.lastStatus)
                    )
                    owner.lastRequestTimestamp = 0L
                    owner.lastStatus = 0
                }
                return Unit
            }
            6 -> {
                val time = (value as Number).toLong()
                val stats = owner.stats
                stats.sumDecode.addAndGet(time)
                // Same accumulation as kind 3, into the decode fields.
                stats.maxDecode.updateAndGet(LongClampOperator(time, 10))
                stats.decodeCount.incrementAndGet()
                return Unit
            }
            7 -> {
                val time = (value as Number).toLong()
                val stats = owner.stats
                stats.peakSum.addAndGet(time)
                // Same accumulation as kind 3, into the peak fields.
                stats.peakMax.updateAndGet(LongClampOperator(time, 9))
                stats.peakCount.incrementAndGet()
                return Unit
            }
            8 -> {
                val time = (value as Number).toLong()
                val stats = owner.stats
                stats.sumTail.addAndGet(time)
                // Same accumulation as kind 3, into the tail fields.
                stats.maxTail.updateAndGet(LongClampOperator(time, 7))
                stats.tailCount.incrementAndGet()
                return Unit
            }
            else -> {
                // Every kind outside 0 to 8 lands here and records into the wait fields.
                val time = (value as Number).toLong()
                val stats = owner.stats
                stats.sumWait.addAndGet(time)
                stats.maxWait.updateAndGet(LongClampOperator(time, 8))
                stats.waitCount.incrementAndGet()
                return Unit
            }
        }
    }
}
