/*
 * Exercises PerfStats' once-a-second report. Writers fill atomic counters and timing windows, and
 * taskRunner.run() turns them into derived figures, resets the window counters and reposts itself
 * on the main looper while started is true. The tests also check that concurrent addTotals calls
 * lose no increments, that closed follows a run of windows with many empty frames, and how
 * percentileIndex picks a histogram bucket.
 */
package app.effects

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PerfReportTest {
    // Render threads left running by other tests would push the shared clock on at each vsync.
    @Before
    fun clockMovesOnlyWhenTold() = ShadowChoreographer.setFrameDelay(Duration.ZERO)

    @Test
    fun oneSecondReportDerivesFiguresZeroesWindowsAndReposts() {
        val s = PerfStats()
        var refreshed = 0
        s.refreshCallback = { refreshed++ }
        // Stage timers and tracking writers, as their owners record them.
        s.recordTimings(2_000_000, 4_000_000, 6_000_000)
        s.recordTimings(4_000_000, 6_000_000, 10_000_000)
        s.recordWindow(12); s.recordWindow(30)
        s.recordScale(3_000_000, 0.8)
        s.warpTierA.set(90); s.warpTierD.set(5); s.warpTierE.set(5)
        s.scaledSum.set(3000); s.scaledCount.set(4)
        s.errorBuckets.set(6, 10)
        s.lostCount.set(60); s.restoredCount.set(45); s.sumIdle.set(45 * 2_000_000L)
        s.bucketsE.set(20, 1)
        s.tailCount.set(2); s.sumTail.set(2_000_000)
        s.framesSubmitted.set(30); s.emptyFrames.set(25)
        s.started = true
        // Runs one report directly instead of waiting for the looper, so every figure below comes
        // only from the values set above.
        s.taskRunner.run()

        assertEquals(10.0, s.avgLatency, 1e-9)
        assertEquals(1, s.droppedCount)
        assertEquals(0.75f, s.brightnessMid, 1e-6f)
        assertEquals(1.5f, s.brightnessLow, 1e-6f)
        assertEquals(75.0, s.lowLatency, 1e-9)
        assertEquals(2.0, s.peakLatency, 1e-9)
        assertEquals(16L, s.lastSeenNanos)
        // The window's max and min land in totalLatency and maxLatency.
        assertEquals(30L, s.totalLatency)
        assertEquals(12L, s.maxLatency)
        assertEquals(1.0, s.headroom, 1e-9)
        // The expected 30 and 25 are the framesSubmitted and emptyFrames counts set above for this
        // window.
        assertEquals(30L, s.fps)
        assertEquals(25, s.activeCount)
        assertEquals(1.0, s.minScale, 0.0)
        assertEquals(1, refreshed)
        // Window counters start over.
        assertEquals(0, s.timingCount.get())
        assertEquals(0, s.errorBuckets.get(6))
        assertEquals(Long.MAX_VALUE, s.minWindow.get())
        assertEquals(Long.MIN_VALUE, s.maxGap.get())

        // Reposted every second while started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(2, refreshed)
        // Clearing started does not cancel the run already posted: it fires once more (3) and then
        // stops reposting, so three further seconds add nothing.
        s.started = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3, refreshed)
    }

    @Test
    fun concurrentWritersLoseNoTotals() {
        val s = PerfStats()
        // Two threads each add (1, 2) 200,000 times; any lost update would leave the totals below
        // 400,000 and 800,000.
        val writers = List(2) { Thread { repeat(200_000) { s.addTotals(1, 2) } } }
        writers.forEach { it.start() }
        writers.forEach { it.join() }
        assertEquals(400_000L, s.totals[0])
        assertEquals(800_000L, s.totals[1])
    }

    @Test
    fun closedFollowsFiveWindowHysteresis() {
        val s = PerfStats()
        // Four windows of 20 empty frames are not enough; the fifth in a row closes it.
        repeat(4) { s.emptyFrames.set(20); s.taskRunner.run() }
        assertFalse(s.closed)
        s.emptyFrames.set(20); s.taskRunner.run()
        assertTrue(s.closed)
        // Staying at or above 16 keeps it closed; any window below 16 reopens.
        s.emptyFrames.set(16); s.taskRunner.run()
        assertTrue(s.closed)
        s.emptyFrames.set(15); s.taskRunner.run()
        assertFalse(s.closed)
    }

    @Test
    fun percentileIndexFindsTheBucket() {
        val b = java.util.concurrent.atomic.AtomicIntegerArray(4)
        // An all-zero histogram has no bucket to return, hence -1.
        assertEquals(-1, PerfStats.percentileIndex(null, b, 50.0))
        b.set(0, 2); b.set(2, 3); b.set(3, 5)
        // Counts 2, 0, 3, 5 total 10, and the running sum 2, 2, 5 first reaches half of that at
        // index 2; at 0% the first bucket is returned.
        assertEquals(2, PerfStats.percentileIndex(null, b, 50.0))
        assertEquals(0, PerfStats.percentileIndex(null, b, 0.0))
    }
}
