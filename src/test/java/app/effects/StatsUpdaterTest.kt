/*
 * Checks, on a real BeautyRenderer, where StatsUpdater sends each kind: kind 0 reads text from an
 * asset path, kind 1 counts frame samples, and the stage kinds add into the renderer's stats
 * counters.
 */
package app.effects

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatsUpdaterTest {
    private val renderer = BeautyRenderer(RuntimeEnvironment.getApplication())

    @Test
    fun kindZeroReadsShaderText() {
        assertTrue((StatsUpdater(renderer, 0)("shaders/vertex.glsl") as String).isNotBlank())
    }

    @Test
    fun gpuMeansRestartEvery120Samples() {
        // With 2,000,000 ns per call, 119 calls give a count of 119 and a total of 238,000,000,
        // and the 120th call resets both to zero.
        val particles = StatsUpdater(renderer, 1)
        repeat(119) { particles(2_000_000L) }
        assertEquals(119, renderer.flashMode)
        assertEquals(238_000_000L, renderer.durationNanos)
        particles(2_000_000L)
        assertEquals(0, renderer.flashMode)
        assertEquals(0L, renderer.durationNanos)
    }

    @Test
    fun stageTimersFeedTheirPerfSlots() {
        val s = renderer.stats
        for ((kind, t) in listOf(3 to 5L, 4 to 6L, 6 to 7L, 7 to 8L, 8 to 9L, 9 to 10L, 8 to 3L)) StatsUpdater(renderer, kind)(t)
        // Kind 8 runs twice, so its tail sum is 9 + 3 = 12, its maximum stays 9 and its count is
        // 2.
        assertEquals(listOf(5L, 6L, 7L, 8L, 12L, 10L), listOf(s.sumRender, s.sumEncode, s.sumDecode, s.peakSum, s.sumTail, s.sumWait).map { it.get() })
        assertEquals(9L, s.maxTail.get())
        assertEquals(2, s.tailCount.get())
    }
}
