/*
 * Runs one of many small jobs on demand: the `kind` code chosen at construction picks a branch of
 * `run()`, and `target` is cast to the type that branch needs. Branches range from a once-a-second
 * statistics window over PerfStats and a camera governor that re-posts itself every 250 ms, to a
 * serial queue drainer, job-intent work dispatch, fling scrolling, menu rebuilding, future
 * timeouts and lock force-release. Several branches reschedule `this` on a Handler or view, so one
 * instance is reused across passes and keeps per-pass state only in its target. Kind 11 hands off
 * to kind 10 by wrapping itself in a new runner posted to the main handler.
 */
package app.effects

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.FastScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.actionbar.PanelPresenter
import app.actions.SlotAction
import app.camera2.CameraController
import app.codec.CodecOwner
import app.codec.CodecWrapper
import app.concurrent.ScheduledTask
import app.concurrent.SerialQueue
import app.jobs.IntentWorkItem
import app.jobs.WorkItem
import app.loader.LoaderListener
import app.locks.ForceReleaseGuard
import app.menu.SuspendableMenu
import app.player.PlayerContainer
import app.playback.PlayerPoller
import app.registry.Builder
import app.registry.Keys
import app.registry.RegistrarHolder
import app.scroll.FlingAnimator
import app.tasks.CancelableTask
import app.util.Releasable
import app.widget.TouchTarget
import com.google.android.gms.internal.play_billing.O_2
import com.google.android.gms.internal.play_billing.P_2
import com.google.android.gms.internal.play_billing.Q_2
import com.google.android.gms.internal.play_billing.Y_2
import com.google.android.gms.internal.play_billing.c0_2
import com.google.android.gms.internal.play_billing.g0_2
import com.google.android.gms.internal.play_billing.h0_2
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.messaging.JobIntentService
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * A Runnable whose `run()` switches on `kind`; if `target` does not have the type the chosen
 * branch casts to, that branch throws ClassCastException.
 */
class TaskRunner2 : Runnable {

    /**
     * Branch selector read by `run()`: 0 to 24 have their own branches, and any other value falls
     * through to the ForceReleaseGuard branch.
     */
    val kind: Int
    /**
     * Object the selected branch acts on. It is mutable so that `enforceFutureTimeout` can null
     * it, which turns any later run of that branch into a no-op.
     */
    var target: Any?

    constructor() {
        // The no-arg form selects the future-timeout branch with no target, so `run()` returns at
        // once until `target` is assigned.
        kind = 16
        target = null
    }

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Shortcut for kind 3, whose branch only invokes the given SlotAction.
     */
    constructor(action: SlotAction) {
        kind = 3
        target = action
    }

    /**
     * Takes the value stored in field `f` and puts `LiveData.k` in its place, both under the lock
     * on `a`, so the read and the reset form one step. The taken value is then handed to `k`
     * outside the lock, so that call never runs while the lock is held.
     */
    @Suppress("UNCHECKED_CAST")
    private fun drainPendingValue() {
        val task = target as LiveData<Any?>
        val pendingValue = synchronized(task.a) {
            val value = task.f
            task.f = LiveData.k
            value
        }
        task.k(pendingValue)
    }

    /**
     * Drains the SerialQueue on the calling thread, one task at a time, until the queue is empty.
     * On its first pass under the queue lock it claims the queue by moving it to state 4 and
     * counting a run; a second caller that finds state 4 returns at once, so only one thread
     * drains. Each task runs outside the lock so producers can keep enqueuing. When `poll` returns
     * null, the state drops to 1 under the same lock, so the next enqueuer can see that no drainer
     * is active.
     */
    fun drainQueue() {
        var started = false
        var interrupted = false
        try {
            while (true) {
                val queue = (target as SerialQueue).queue

                val r =
                    synchronized(queue) {
                        // The claim is made only once per call, and `started` keeps later loop
                        // passes from seeing their own state 4 and quitting early.
                        if (!started) {
                            val q = (target as SerialQueue)
                            // state 4: a worker is already draining
                            if (q.state == 4) return
                            q.runs += 1L
                            q.state = 4
                            started = true
                        }
                        val runner = (target as SerialQueue).queue.poll() as Runnable?
                        if (runner == null) {
                            (target as SerialQueue).state = 1
                            return
                        }
                        runner
                    }

                // Clears the interrupt flag before each task, so a task does not see an interrupt
                // left over from earlier work; any interrupt seen is remembered and restored in
                // the finally block.
                interrupted = interrupted or Thread.interrupted()
                try {
                    r.run()
                } catch (e: RuntimeException) {
                    // A RuntimeException from one task is caught here so the loop moves on to the
                    // next task. Errors are not caught and reach the kind-6 branch.
                    r.toString()
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Acts on an h0_2 target and its delegate held in field `h`; a null target or a null delegate
     * ends the call. Nulling `target` before any work means a second run of this runner does
     * nothing.
     */
    private fun enforceFutureTimeout() {
        val delayedCancel = target as h0_2? ?: return

        val delegate = delayedCancel.h ?: return

        target = null

        // An unfinished delegate takes the timeout path, which fills in a failure through
        // `Y_2.g.D` and then always cancels the delegate with `true` in the finally block.
        if (!delegate.isDone()) {
            try {
                val timer = delayedCancel.i
                delayedCancel.i = null
                var message = "Timed out"
                val fullMessage =
                    try {
                        if (timer != null) {
                            // The absolute value of `getDelay` in milliseconds is used, so the gap
                            // is reported whichever way it points. For example, a value of -25
                            // gives 25, which is above 10, so the message becomes the longer
                            // "timeout delayed by 25 ms" form; a gap of 10 or less keeps the plain
                            // "Timed out".
                            val delay = Math.abs(timer.getDelay(TimeUnit.MILLISECONDS))
                            if (delay > 10L) {
                                message = "Timed out (timeout delayed by $delay ms after scheduled time)"
                            }
                        }
                        "$message: $delegate"
                    } catch (t: Throwable) {
                        // If building the full message throws, the short message is still stored
                        // as the failure before the throwable is rethrown, so the future is not
                        // left without an outcome.
                        val setException =
                            g0_2(message)
                        val failure = Q_2(setException)
                        if (Y_2.g.D(delayedCancel, null, failure)) {
                            h0_2.i(delayedCancel)
                        }
                        throw t
                    }
                val setException =
                    g0_2(fullMessage)
                val failure = Q_2(setException)
                // `h0_2.i` is called only when `D` returns true for this call.
                if (Y_2.g.D(delayedCancel, null, failure)) {
                    h0_2.i(delayedCancel)
                }
            } finally {
                delegate.cancel(true)
            }
            return
        }

        // Reached only when the delegate is done. With field `a` still null, the delegate's
        // outcome is taken through `h0_2.g` and offered to `D`.
        var currentDelegate = delayedCancel.a
        if (currentDelegate == null) {
            if (delegate.isDone()) {
                val completedFuture = h0_2.g(delegate)
                if (Y_2.g.D(delayedCancel, null, completedFuture)) {
                    h0_2.i(delayedCancel)
                }
                return
            }
            // Path that registers a P_2 on the delegate with `c0_2.INSTANCE`. If registering
            // throws, a Q_2 built from the throwable is offered in its place, and if even building
            // it fails, `Q_2.b` is used.
            val setFuture = P_2(delayedCancel, delegate)
            if (Y_2.g.D(delayedCancel, null, setFuture)) {
                try {
                    delegate.a(
                        setFuture,
                        c0_2.INSTANCE
                    )
                } catch (t: Throwable) {
                    val reason =
                        try {
                            Q_2(t)
                        } catch (e: Exception) {
                            Q_2.b
                        } catch (e: Error) {
                            Q_2.b
                        }
                    Y_2.g.D(delayedCancel, setFuture, reason)
                }
                return
            }
            currentDelegate = delayedCancel.a
        }
        // When field `a` already holds an O_2, the delegate is cancelled with that object's own
        // `a` flag.
        if (currentDelegate is O_2) {
            delegate.cancel(currentDelegate.a)
        }
    }

    override fun run() {
        when (kind) {
            0 -> {
                // Closes one statistics window. Nearly every counter is read and zeroed with
                // `getAndSet`, so each pass reports only what was added since the previous pass,
                // and anything recorded mid-pass lands in the next window.
                val perfStats = target as PerfStats
                perfStats.closeCount.getAndSet(0)
                perfStats.directDroppedCount.getAndSet(0)
                perfStats.directBusyCount.getAndSet(0)

                val calls = perfStats.callCount.getAndSet(0)
                // Division by zero is avoided by flooring the divisor at 1. For example, a timing
                // sum of 50_000 over 10 calls gives 50_000 / 1000 / 10 = 5.0, while 0 calls gives
                // 0 / 1000 / 1 = 0.0.
                val divisor = (if (calls < 1) 1 else calls).toDouble()
                val directMean = perfStats.timingSum.getAndSet(0) / 1000.0 / divisor
                val postMean = perfStats.overheadSum.getAndSet(0) / 1000.0 / divisor
                val directMax = perfStats.maxTiming.getAndSet(0) / 1000.0
                perfStats.previewCount.getAndSet(0)

                val frameIdNow = perfStats.framesSubmitted.getAndSet(0)
                val frameDropsNow = perfStats.emptyFrames.getAndSet(0)
                perfStats.skipCount.getAndSet(0)

                // Hysteresis over the last five windows: close when all are >= 20, reopen on any < 16
                perfStats.recent.addLast(frameDropsNow)
                // Only the last five window values are kept. For example, [20, 22, 25, 21, 30]
                // sets `closed`, and once it is closed a later list containing 15 clears it.
                // Values from 16 to 19 leave the flag as it is, and nothing changes until five
                // values exist.
                while (perfStats.recent.size > 5) perfStats.recent.removeFirst()

                if (perfStats.recent.size >= 5) {
                    if (!perfStats.closed) {
                        if (perfStats.recent.all { it.toInt() >= 20 }) perfStats.closed = true
                    } else {
                        if (perfStats.recent.any { it.toInt() < 16 }) perfStats.closed = false
                    }
                }

                // ---- read-and-zero window stats ----
                val n = perfStats.timingCount.getAndSet(0)
                val halNanos = perfStats.sumFirst.getAndSet(0)

                val halMaxNanos = perfStats.maxFirst.getAndSet(0)
                val notifyNanos = perfStats.sumSecond.getAndSet(0)
                val notifyMaxNanos = perfStats.maxSecond.getAndSet(0)
                val renderNanos = perfStats.sumThird.getAndSet(0)
                val renderMaxNanos = perfStats.maxThird.getAndSet(0)

                // 95th-percentile latency over the recent sample ring (ms)
                val sampleCount = minOf(n, 256)
                val renderP95Ms =
                    if (sampleCount > 0) {
                        val head = perfStats.ringCursor.get()
                        for (i in 0 until sampleCount) {
                            perfStats.recentScales[i] = perfStats.recentLatencies[(head - 1 - i) and 0xFF]
                        }
                        perfStats.recentScales.sort(0, sampleCount)
                        // The rank is rounded up and clamped to the last sorted sample. For
                        // example, 100 samples give (9500 + 99) / 100 - 1 = 94, while 1 sample
                        // gives (95 + 99) / 100 - 1 = 0, so the lone sample is the result. The
                        // value is converted from nanoseconds to milliseconds.
                        perfStats.recentScales[minOf(sampleCount - 1, (sampleCount * 95 + 99) / 100 - 1)
                            .coerceAtLeast(0)] / 1_000_000.0
                    } else 0.0

                val coalescedNow = perfStats.coalesced.getAndSet(0)
                perfStats.leftover.getAndSet(0)

                PerfStats.percentileIndex(
                    perfStats,
                    perfStats.bucketsA,
                    50.0
                )
                PerfStats.percentileIndex(perfStats, perfStats.bucketsA, 95.0)
                // After the percentile calls, each of the 64 buckets is cleared, so the next
                // window's histogram starts empty.
                for (j in 0 until 64) perfStats.bucketsA[j] = 0
                perfStats.hitCount.getAndSet(0)

                val tierA = perfStats.warpTierA.getAndSet(0)
                val tierB = perfStats.warpTierB.getAndSet(0)
                val tierC = perfStats.warpTierC.getAndSet(0)

                val tierD = perfStats.warpTierD.getAndSet(0)
                val tierE = perfStats.warpTierE.getAndSet(0)
                val rawExact = perfStats.rawExact.getAndSet(0)
                val rawInterp = perfStats.rawInterp.getAndSet(0)
                val rawClamp = perfStats.rawClamp.getAndSet(0)

                val rawFallback = perfStats.rawFallback.getAndSet(0)
                val tierTotal = tierA + tierB + tierC + tierD + tierE
                // Share of tiers D and E among all five tiers. For example, tiers 10, 0, 0, 3, 2
                // give 5 * 100 / 15 = 33.3. The result is 0 when nothing was counted and is stored
                // in `avgLatency`.
                val tierNonExactPct =
                    if (tierTotal > 0) (tierD + tierE) * 100.0 / tierTotal else 0.0

                perfStats.avgLatency = tierNonExactPct
                perfStats.droppedCount++

                PerfStats.percentileIndex(
                    perfStats,
                    perfStats.bucketsB,
                    50.0
                )
                PerfStats.percentileIndex(perfStats, perfStats.bucketsB, 95.0)
                for (j in 0 until 64) perfStats.bucketsB[j] = 0
                perfStats.cadenceResetCount.getAndSet(0)

                val winN = perfStats.scaledCount.getAndSet(0)
                val winErrX1000 = perfStats.scaledSum.getAndSet(0)
                val regErrP50 = PerfStats.percentileIndex(perfStats, perfStats.errorBuckets, 50.0) // bucket b -> b*0.25px
                val regErrP95 = PerfStats.percentileIndex(perfStats, perfStats.errorBuckets, 95.0)
                for (j in 0 until 64) perfStats.errorBuckets[j] = 0
                // A negative percentile index is stored as -1; any other bucket index is scaled by
                // 0.25, so bucket 8 becomes 2.0. The mean stores a fixed-point sum divided by 1000
                // and then by the count, so 6000 over 3 gives 2.0, and it is -1 when the window is
                // empty.
                perfStats.brightnessLow =
                    if (regErrP50 < 0) -1f else regErrP50 * 0.25f
                perfStats.brightnessHigh =
                    if (regErrP95 < 0) -1f else regErrP95 * 0.25f
                perfStats.brightnessMid =
                    if (winN > 0) winErrX1000 / 1000.0f / winN
                    else -1f

                PerfStats.percentileIndex(perfStats, perfStats.bucketsC, 50.0)
                PerfStats.percentileIndex(perfStats, perfStats.bucketsC, 95.0)
                for (j in 0 until 64) perfStats.bucketsC[j] = 0
                val pairs = perfStats.lostCount.getAndSet(0)
                val matchedPairs = perfStats.restoredCount.getAndSet(0)
                val skippedPairs = perfStats.timeoutCount.getAndSet(0)

                val offsetSum = perfStats.sumIdle.getAndSet(0)
                // The max is reset to Long.MIN_VALUE and the min to Long.MAX_VALUE, so the first
                // sample of the next window replaces both. The log shows them only when
                // `matchedPairs` is above 0, which hides the sentinel values.
                val offsetMax =
                    perfStats.maxGap.getAndSet(Long.MIN_VALUE)
                val offsetMin = perfStats.minGap.getAndSet(Long.MAX_VALUE)
                val offsetP95 = PerfStats.percentileIndex(perfStats, perfStats.bucketsE, 95.0)
                for (j in 0 until 64) perfStats.bucketsE[j] = 0
                // Mean offset in ms over matched pairs. For example, 30_000_000 ns over 3 pairs
                // gives 10.0. `lastSeenNanos` maps the p95 bucket b to 4 * b - 64, so bucket 20
                // gives 16, and it holds -1 when there is no percentile.
                perfStats.peakLatency = if (matchedPairs > 0) offsetSum / matchedPairs / 1_000_000.0 else 0.0
                perfStats.lastSeenNanos = if (offsetP95 < 0) -1L else 4L * offsetP95 - 64

                // Matched pairs as a percentage of all pairs, so 45 of 50 gives 90.0; it is 0 when
                // there are no pairs.
                perfStats.lowLatency = if (pairs > 0) matchedPairs * 100.0 / pairs else 0.0

                val totalNanosAccum = perfStats.sumCombined.getAndSet(0)

                val totalMaxNanosAccum =
                    perfStats.maxCombined.getAndSet(0)
                val halMeanMs = if (n > 0) halNanos / n / 1_000_000.0 else 0.0
                val notifyMeanMs =
                    if (n > 0) notifyNanos / n / 1_000_000.0 else 0.0
                val renderMeanMs =
                    if (n > 0) renderNanos / n / 1_000_000.0 else 0.0
                val totalMeanMs =
                    if (n > 0) totalNanosAccum / n / 1_000_000.0 else 0.0
                val analysisNFrames = perfStats.analysisCount.getAndSet(0)

                val analysisNanos = perfStats.analysisNanos.getAndSet(0)
                val analysisMaxNanos =
                    perfStats.analysisMaxNanos.getAndSet(0)
                val analysisMeanMs =
                    if (analysisNFrames > 0) analysisNanos / analysisNFrames / 1_000_000.0 else 0.0
                val analysisMaxMs = analysisMaxNanos / 1_000_000.0
                val submitN = perfStats.sampleCount.getAndSet(0)
                val submitSumNanos = perfStats.latencySum.getAndSet(0)
                val submitMaxNanos = perfStats.scaleAccum.getAndSet(0)
                val submitMeanMs =
                    if (submitN > 0) submitSumNanos / submitN / 1_000_000.0 else 0.0
                val submitMaxMs = submitMaxNanos / 1_000_000.0
                val landmarkCount = perfStats.windowCount.getAndSet(0)
                val landmarkSumNanos = perfStats.sumWindow.getAndSet(0)
                val landmarkMaxNanos = perfStats.maxWindow.getAndSet(0)
                val landmarkMinNanos =
                    perfStats.minWindow.getAndSet(Long.MAX_VALUE)
                val landmarkMeanMs =
                    if (landmarkCount > 0) landmarkSumNanos.toDouble() / landmarkCount else 0.0
                // `maxLatency` receives the window minimum and `totalLatency` the window maximum.
                // The landmark log line prints them in that order under "min/max". Both are 0 for
                // an empty window; note that `minWindow` has just been reset to Long.MAX_VALUE.
                perfStats.totalLatency =
                    if (landmarkCount > 0) landmarkMaxNanos else 0L
                perfStats.maxLatency =
                    if (landmarkCount > 0) landmarkMinNanos else 0L
                val maskN = perfStats.tailCount.getAndSet(0)
                val maskSum = perfStats.sumTail.getAndSet(0)
                val maskMax = perfStats.maxTail.getAndSet(0)
                val maskMeanMs = if (maskN > 0) maskSum / maskN / 1_000_000.0 else 0.0
                val maskMaxMs = maskMax / 1_000_000.0
                val skinN = perfStats.waitCount.getAndSet(0)
                val skinSum = perfStats.sumWait.getAndSet(0)
                val skinMax = perfStats.maxWait.getAndSet(0)
                val skinMeanMs = if (skinN > 0) skinSum / skinN / 1_000_000.0 else 0.0
                val skinMaxMs = skinMax / 1_000_000.0
                val compN = perfStats.peakCount.getAndSet(0)
                val compSum = perfStats.peakSum.getAndSet(0)
                val compMax = perfStats.peakMax.getAndSet(0)
                val compMeanMs = if (compN > 0) compSum / compN / 1_000_000.0 else 0.0
                val compMaxMs = compMax / 1_000_000.0
                val warpN = perfStats.decodeCount.getAndSet(0)
                val warpSum = perfStats.sumDecode.getAndSet(0)
                val warpMax = perfStats.maxDecode.getAndSet(0)
                val warpGpuMeanMs = if (warpN > 0) warpSum / warpN / 1_000_000.0 else 0.0
                val warpGpuMaxMs = warpMax / 1_000_000.0
                val bodyN = perfStats.scaleCount.getAndSet(0)
                val bodySum = perfStats.sumScale.getAndSet(0)
                val bodyMax = perfStats.maxScale.getAndSet(0)
                // `minScale` is a plain field rather than an atomic counter: it is read and then
                // reset to 1.0 as two separate steps.
                val foldMin = perfStats.minScale
                perfStats.minScale = 1.0
                // The three section totals are read and then zeroed one slot at a time. They are
                // divided by `bodyN` in the log, so each is reported as a per-call mean.
                val laySum = perfStats.totals[0]
                val fldSum = perfStats.totals[1]
                val guardSum = perfStats.totals[2]
                perfStats.totals[0] = 0L
                perfStats.totals[1] = 0L
                perfStats.totals[2] = 0L
                val decoN = perfStats.encodeCount.getAndSet(0)
                val decoSum = perfStats.sumEncode.getAndSet(0)
                val decoMaxMs = perfStats.maxEncode.getAndSet(0) / 1_000_000.0
                val decoMeanMs = if (decoN > 0) decoSum / decoN / 1_000_000.0 else 0.0
                // Sum of the five per-stage means computed above (smooth, composite, mask, warp
                // GPU and sticker).
                perfStats.headroom =
                    skinMeanMs + compMeanMs + maskMeanMs + warpGpuMeanMs + decoMeanMs

                perfStats.fps = frameIdNow.toLong()
                perfStats.activeCount = frameDropsNow

                // All formatting calls sit behind this flag. The counters read only in here
                // (`queueCount`, `renderCount` and both `cameraFake` counters, with their sums and
                // maxima) are zeroed only when the flag is on, so while it is off they keep
                // accumulating across windows.
                if (GlobalFlags.sharedEnabled) {
                    FaceMeshUtils.formatString(
                        level = 3,
                        format = "directJobMs(mean/post/max)=%.1f/%.1f/%.1f ",
                        args = arrayOf(directMean, postMean, directMax)
                    )

                    FaceMeshUtils.formatString(
                        level = 4,
                        format = "latencyMs(hal/notify/render/total mean)=%.1f/%.1f/%.1f/%.1f ",
                        args = arrayOf(halMeanMs, notifyMeanMs, renderMeanMs, totalMeanMs)
                    )

                    FaceMeshUtils.formatString(
                        level = 4,
                        format = "latencyMaxMs(hal/notify/render/total)=%.1f/%.1f/%.1f/%.1f ",
                        args = arrayOf(
                            halMaxNanos / 1_000_000.0, notifyMaxNanos / 1_000_000.0,
                            renderMaxNanos / 1_000_000.0, totalMaxNanosAccum / 1_000_000.0
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = buildString {
                            append("analysisCpuMs(mean/max,n=")
                            append(analysisNFrames)
                            // The resolution tags are appended straight into the format string, so
                            // a '%' in either tag would be read as a format specifier.
                            append(")=%.2f/%.2f analysisRes=")
                            append(perfStats.tag)
                            append(" previewRes=")
                            append(perfStats.secondaryTag)
                            append(" ")
                        },
                        args = arrayOf(analysisMeanMs, analysisMaxMs)
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = "submitToResultMs(mean/max,n=" + submitN + ")=%.2f/%.2f ",
                        args = arrayOf(submitMeanMs, submitMaxMs)
                    )

                    FaceMeshUtils.formatString(
                        level = 3,
                        format = "landmarkAgeMs(mean/min/max,n=" + landmarkCount + ")=%.1f/%d/%d ",
                        args = arrayOf(
                            landmarkMeanMs,
                            perfStats.maxLatency,
                            perfStats.totalLatency
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = "maskGpuMs(mean/max,n=" + maskN + ")=%.4f/%.4f budget=0.5 ",
                        args = arrayOf(maskMeanMs, maskMaxMs)
                    )

                    val glN = perfStats.queueCount.getAndSet(0)
                    val glSum = perfStats.sumQueue.getAndSet(0)
                    val glMax = perfStats.maxQueue.getAndSet(0)
                    FaceMeshUtils.formatString(
                        level = 2,
                        format = buildString {
                            append("glThreadCpuMs(mean/max,n=")
                            append(glN)
                            append(")=%.2f/%.2f ")
                        },
                        args = arrayOf(
                            if (glN > 0) glSum / glN / 1_000_000.0 else 0.0,
                            glMax / 1_000_000.0
                        )
                    )

                    val fhN = perfStats.renderCount.getAndSet(0)
                    val fhSum = perfStats.sumRender.getAndSet(0)
                    val fhMax = perfStats.maxRender.getAndSet(0)
                    FaceMeshUtils.formatString(
                        level = 2,
                        format = buildString {
                            append("foreheadGpuMs(mean/max,n=")
                            append(fhN)
                            append(")=%.4f/%.4f ")
                        },
                        args = arrayOf(
                            if (fhN > 0) fhSum / fhN / 1_000_000.0 else 0.0,
                            fhMax / 1_000_000.0
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = "warpGpuMs(mean/max,n=" + warpN + ")=%.4f/%.4f budget=1.5 ",
                        args = arrayOf(warpGpuMeanMs, warpGpuMaxMs)
                    )

                    FaceMeshUtils.formatString(
                        level = 3,
                        format = "warpCpuMs(mean/max,n=" + bodyN + ")=%.3f/%.3f foldScaleMin=%.3f ",
                        args = arrayOf(
                            if (bodyN > 0) bodySum / bodyN / 1_000_000.0 else 0.0,
                            bodyMax / 1_000_000.0,
                            foldMin
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 3,
                        format = "warpSecMs(layout/fields/guard)=%.2f/%.2f/%.2f ",
                        args = arrayOf(
                            if (bodyN > 0) laySum / bodyN / 1_000_000.0 else 0.0,
                            if (bodyN > 0) fldSum / bodyN / 1_000_000.0 else 0.0,
                            if (bodyN > 0) guardSum / bodyN / 1_000_000.0 else 0.0
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = "smoothGpuMs(mean/max,n=" + skinN + ")=%.4f/%.4f budget=3.0 ",
                        args = arrayOf(skinMeanMs, skinMaxMs)
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = "compositeGpuMs(mean/max,n=" + compN + ")=%.4f/%.4f budget=3.0 ",
                        args = arrayOf(compMeanMs, compMaxMs)
                    )

                    FaceMeshUtils.formatString(
                        level = 2,
                        format = "stickerGpuMs(mean/max,n=" + decoN + ")=%.4f/%.4f ",
                        args = arrayOf(decoMeanMs, decoMaxMs)
                    )

                    val recentSnapshot = perfStats.recent.toList()
                    FaceMeshUtils.formatString(
                        level = 1,
                        format = buildString {
                            append("renderPipelineP95Ms=%.1f coalescedFps=")
                            append(coalescedNow)
                            append(" ")
                        },
                        args = arrayOf(renderP95Ms)
                    )

                    FaceMeshUtils.formatString(
                        level = 3,
                        format = buildString {
                            append("streamOffsetMs(analysis-preview,mean/min/max/p95,n=")
                            append(matchedPairs)
                            append(")=%.1f/%.1f/%.1f/")
                            append(perfStats.lastSeenNanos)
                            append(" ")
                        },
                        args = arrayOf(
                            perfStats.peakLatency,
                            if (matchedPairs > 0) offsetMin / 1_000_000.0 else 0.0,
                            if (matchedPairs > 0) offsetMax / 1_000_000.0 else 0.0
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 1,
                        format = buildString {
                            append("exactMatchPct=%.1f (pairs=")
                            append(pairs)
                            append(" skippedCoalesced=")
                            append(skippedPairs)
                            append(") ")
                        },
                        args = arrayOf(perfStats.lowLatency)
                    )

                    perfStats.cameraFakeFull.getAndSet(0)
                    perfStats.cameraFakeFast.getAndSet(0)
                    FaceMeshUtils.formatString(
                        level = 3,
                        format = "regErrAnalysisPx(p50/p95,n=$winN)=%.2f/%.2f regErrPreviewPxMean=%.2f",
                        args = arrayOf(
                            perfStats.brightnessLow,
                            perfStats.brightnessHigh,
                            perfStats.brightnessMid
                        )
                    )

                    FaceMeshUtils.formatString(
                        level = 1,
                        format = buildString {
                            append(" rawTiers(exact/interp/clamp/fallback)=")
                            append(rawExact)
                            append("/")
                            append(rawInterp)
                            append("/")
                            append(rawClamp)
                            append("/")
                            append(rawFallback)
                            append(" warmupEma=%.3f warmedUp=")
                            append(perfStats.stable)
                        },
                        args = arrayOf(perfStats.ratio)
                    )

                    recentSnapshot.toString()
                }

                // The refresh callback runs after every window, whether or not the flag is set.
                val cb = perfStats.refreshCallback
                cb?.invoke()

                // Only a window that sees `started` true schedules the next one a second later.
                // Clearing `started` stops the chain after the current pass.
                if (perfStats.started) {
                    perfStats.mainHandler.postDelayed(this, 1000L)
                }
            }

            1 -> {
                val camera = target as CameraController
                // An IllegalStateException from the exposure update is dropped, so the sampling
                // and the re-post below still happen.
                try {
                    camera.updateExposure()
                } catch (e: IllegalStateException) { }

                val context = camera.context
                val frameCounter = camera.frameCounter

                val state = camera.governor
                if (state != null) {
                    val now = SystemClock.elapsedRealtime()
                    val lastSample = camera.lastSampleTime
                    // The first pass only records a baseline. Later passes compute fps once at
                    // least 1000 ms have passed; for example, 45 new frames over 1500 ms gives 45
                    // * 1000 / 1500 = 30.
                    if (lastSample == 0L) {
                        camera.lastSampleTime = now
                        camera.lastSampleFrames = frameCounter.get()
                    } else {
                        val dt = now - lastSample
                        if (dt >= 1000L) {
                            val total = frameCounter.get()
                            val fps =
                                (total - camera.lastSampleFrames) * 1000f / dt
                            camera.lastSampleTime = now
                            camera.lastSampleFrames = total

                            // Battery / thermal sampling
                            val statusIntent =
                                context.registerReceiver(
                                    null,
                                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                                )
                            val tempC =
                                if (statusIntent != null) {
                                    statusIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10f
                                } else -1f
                            val thermal =
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                                        .currentThermalStatus
                                } else 0

                            // --- transitions (heat/slow fast, "cooled" recovery hysteretic) ---
                            val wasThrottled = state.enabled
                            var reason = "heat"

                            // `now` is elapsedRealtime in milliseconds, so the thresholds below
                            // are milliseconds: 10_000 of warm-up, 8_000 of sustained slowness,
                            // and 120_000 of sustained cooling. The window of this `now` starts at
                            // the first sample.
                            if (state.lastStartNs < 0) state.lastStartNs = now
                            val heat = thermal >= 2 || tempC >= 41f
                            if (!wasThrottled) {
                                // Slow means the fps has stayed below `index` - 3 (for example,
                                // below 27 when index is 30) for 8 s in a row. `lastEndNs` records
                                // when that run began, and any pass that is not floored resets it
                                // to -1.
                                val floored =
                                    now - state.lastStartNs >= 10_000 && fps > 0 &&
                                            fps < state.index - 3
                                state.lastEndNs = if (floored) state.lastEndNs.takeIf { it >= 0 } ?: now else -1L
                                val slow = state.lastEndNs >= 0 && now - state.lastEndNs >= 8_000
                                if (heat || slow) {
                                    if (!heat) reason = "slow"
                                    state.enabled = true
                                    state.backend = reason
                                    state.lastEndNs = -1L
                                    state.lastDurationNs = -1L
                                }
                            } else if (!state.preferred && !state.failed && state.backend == "heat") {
                                val coolNow =
                                    thermal == 0 && tempC in 0f..38f
                                state.lastDurationNs = if (coolNow) state.lastDurationNs.takeIf { it >= 0 } ?: now else -1L
                                if (state.lastDurationNs >= 0 && now - state.lastDurationNs >= 120_000) {
                                    state.failed = true
                                    state.enabled = false
                                    state.backend = "cooled"
                                    state.lastEndNs = -1L
                                    state.lastDurationNs = -1L
                                }
                            }

                            val downshift = state.enabled
                            // The streaming mode is applied only when the enabled flag changes in
                            // this pass, so steady states make no camera calls.
                            if (downshift != wasThrottled) {
                                camera.backend = state.backend
                                camera.applyStreamingMode(downshift, true)
                            }
                        }
                    }
                }
                // Re-posted every 250 ms no matter which path was taken above, so fps and thermal
                // checks run at most once per second within a 250 ms poll.
                camera.mainHandler.postDelayed(this, 250L)
            }

            2 -> {
                val c = target as PlayerContainer
                val textureView = c.textureView
                if (textureView != null) {
                    // The listener is detached before the view is dropped, so no surface callbacks
                    // reach the container after its children are removed.
                    textureView.setSurfaceTextureListener(null)
                }
                c.textureView = null
                c.removeAllViews()
            }

            3 -> (target as SlotAction).invoke()
            4 -> {
                val animator = target as FlingAnimator
                val view = animator.touch
                val scroller = animator.scroller
                if (animator.running) {
                    // The first frame after a start records the start time in `startTime` and
                    // `lastTime`, clears `stopTime` and sets `momentum`. The delta step below
                    // depends on `lastTime` being set here, and throws if it is still 0.
                    if (animator.needsStart) {
                        animator.needsStart = false
                        val startTime = AnimationUtils.currentAnimationTimeMillis()
                        scroller.startTime = startTime
                        scroller.stopTime = -1L
                        scroller.lastTime = startTime
                        scroller.momentum = 0.5f
                    }
                    // The fling stops once a positive `stopTime` plus `timeoutMs` has passed, or
                    // when `canContinue` returns false. Stopping only clears `running` and does
                    // not post again.
                    if ((scroller.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.timeoutMs) ||
                        !animator.canContinue()
                    ) animator.running = false
                    else {
                        // Sends one synthetic ACTION_CANCEL to the touch view, then recycles the
                        // event.
                        if (animator.needsCancel) {
                            animator.needsCancel = false
                            val now2 = SystemClock.uptimeMillis()
                            val cancelation = MotionEvent.obtain(now2, now2, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                            view.onTouchEvent(cancelation)
                            cancelation.recycle()
                        }
                        if (scroller.lastTime == 0L) throw RuntimeException("Cannot compute scroll delta before calling start()")
                        val now1 = AnimationUtils.currentAnimationTimeMillis()
                        val t = scroller.progressAt(now1)
                        val elapsed = now1 - scroller.lastTime
                        scroller.lastTime = now1
                        // 4t - 4t² is 0 at t = 0 and t = 1 and peaks at 1 when t = 0.5; t = 0.25
                        // gives 0.75. With 16 ms elapsed at the peak and a scale of 2, the list
                        // scrolls 32 px this frame.
                        val interpolated = 4f * t + -4f * t * t
                        val consumed = (elapsed * interpolated * scroller.scale).toInt()
                        animator.recycler.scrollListBy(consumed)
                        // Posts again on the next animation frame while the fling is still
                        // running.
                        view.postOnAnimation(this)
                    }
                }
            }

            5 -> {
                val shadow = target as Shadow
                val scheduled = shadow.task as ScheduledTask
                // Taking the handle with `getAndSet(null)` means only the first run that finds it
                // set removes the pending callbacks.
                val handle = scheduled.handle.getAndSet(null)
                if (handle != null) (shadow.handler as Handler).removeCallbacks(shadow.task as ScheduledTask)
            }

            6 -> try {
                drainQueue()
            } catch (t: Error) {
                // An Error escaping the drain resets the state to 1 under the queue lock before
                // rethrowing, so the queue does not stay marked as being drained.
                synchronized((target as SerialQueue).queue) { (target as SerialQueue).state = 1 }
                throw t
            }

            7 -> (target as LoaderListener).onLoaderReleased()
            8 -> (target as CancelableTask).cancel(true)
            9 -> {
                val r = target as Releasable
                r.second = null
                r.first = null
            }

            // Posted by kind 11: the outer target is that kind-11 runner, whose own Shadow target
            // leads to the service whose `d()` is called.
            10 -> (((target as TaskRunner2).target as Shadow).task as JobIntentService).d()
            11 -> {
                // Loops over pending work items. Each pass first asks the active session's job
                // parameters for work, under the session lock. A SecurityException from
                // `dequeueWork` counts as no work, and the extras class loader is set from the
                // session owner before the Intent is used.
                while (true) {
                    val controller = target as Shadow
                    val service = controller.task as JobIntentService

                    val activeSession = service.a
                    var nextWork: WorkItem? = null
                    if (activeSession != null) {
                        val workItem =
                            synchronized(activeSession.lock) {
                                val params = activeSession.params
                                if (params != null) {
                                    try {
                                        params.dequeueWork()
                                    } catch (e: SecurityException) { null }
                                } else null
                            }
                        if (workItem != null) {
                            workItem.intent.setExtrasClassLoader(activeSession.owner.classLoader)
                            nextWork = IntentWorkItem(activeSession, workItem)
                        }
                    }

                    // When the session gives nothing, the first item of the service's `e` list is
                    // taken, under that list's lock.
                    if (nextWork == null) {
                        synchronized(service.e) {
                            nextWork = if (service.e.size > 0) service.e.removeAt(0) as WorkItem else null
                        }
                    }

                    val work = nextWork
                    if (work == null) {
                        // Ask the main thread to finish this processor
                        ((target as Shadow).mainHandler as Handler).post(TaskRunner2(this, 10))
                        // With no work left, a kind-10 runner that wraps this one is posted to the
                        // main handler, and the loop ends.
                        return
                    }
                    ((target as Shadow).task as JobIntentService).c(work.intent)
                    // `complete()` is called after `c()` returns. An exception from `c()` skips it
                    // and ends the loop.
                    work.complete()
                }
            }

            12 -> drainPendingValue()
            13 -> {
                val fastScroller = target as FastScroller
                val animator = fastScroller.z
                // Only state values 1 and 2 continue; value 1 first cancels a running animation.
                // Any other value leaves the scroller untouched.
                when (fastScroller.A) {
                    1 -> animator.cancel()
                    2 -> {}
                    else -> return
                }
                fastScroller.A = 3
                // Animates from the current value down to 0 over 500 ms, after setting state 3.
                animator.setFloatValues(animator.animatedValue as Float, 0f)
                animator.duration = 500
                animator.start()
            }

            14 -> {
                val rv = target as RecyclerView
                if (rv.t && !rv.isLayoutRequested) {
                    if (!rv.r) rv.requestLayout() else if (rv.w) rv.v = true else rv.j()
                }
            }

            15 -> (target as StaggeredGridLayoutManager).s0()
            16 -> enforceFutureTimeout()
            17 -> {
                val t = IOException("TIMEOUT")
                (target as TaskCompletionSource<*>).trySetException(t)
            }

            18 -> {
                val codec =
                    (target as CodecOwner).wrapper.codec
                // If the wrapper holds no codec, nothing is signalled.
                codec?.signalEndOfInputStream()
            }

            19 -> try {
                (target as CodecWrapper).drainInput()
            } catch (ignored: Exception) { }

            20 -> {
                val presenter = target as PanelPresenter
                val callback = presenter.callback
                val overflowMenu = presenter.menu()
                // Item updates are suspended only when the menu is a SuspendableMenu, and the
                // finally block resumes them even if a callback throws.
                val legacyOverflowMenu = overflowMenu as? SuspendableMenu
                legacyOverflowMenu?.suspendItemUpdates()
                try {
                    overflowMenu.clear()
                    // The menu ends up empty unless both the create and the prepare callbacks
                    // return true.
                    if (!callback.onCreatePanelMenu(0, overflowMenu) ||
                        !callback.onPreparePanel(0, null, overflowMenu)
                    ) overflowMenu.clear()
                } finally { legacyOverflowMenu?.resumeItemUpdates() }
            }

            21 -> {
                val view = target as TouchTarget
                // The pending runnable is cleared before the drawable state is refreshed.
                view.pendingRunnable = null
                view.drawableStateChanged()
            }

            22 -> (target as Toolbar).u()
            23 -> {
                val registrarHolder = target as RegistrarHolder
                val builder: Builder = registrarHolder.builder
                // Mode 0 and entry 24 are set on the builder before the key is registered.
                builder.setMode(0)
                val key = Keys.DEFAULT
                builder.put(24, key)
                registrarHolder.register(key)
            }

            24 -> {
                val playerTracker = target as PlayerPoller
                val progressHandler = playerTracker.handler
                val player = playerTracker.player
                if (player != null) {
                    // A change of window index resets the tracker before the state is read.
                    if (player.windowIndex() != playerTracker.lastId) {
                        playerTracker.reset()
                    }
                    val state = playerTracker.player!!.playbackState()
                    // State 2 re-polls after 200 ms, and state 3 after 500 ms while
                    // `playWhenReady` is true or 1000 ms otherwise. Any other state, or a null
                    // player, posts nothing, which ends the polling.
                    if (state != 2) {
                        if (state == 3) {
                            if (playerTracker.player!!.playWhenReady()) {
                                progressHandler.postDelayed(this, 500L)
                            } else {
                                progressHandler.postDelayed(this, 1000L)
                            }
                        }
                    } else {
                        progressHandler.postDelayed(this, 200L)
                    }
                }
            }
            else -> {
                val guard = target as ForceReleaseGuard
                val guardLock = guard.lock
                // Holding the guard's lock, a held guard is released once. If it still reports
                // held after that, its state is set to 1 and its waiters are notified.
                synchronized(guardLock) {
                    if (guard.isHeld()) {
                        guard.id.toString() + " ** IS FORCE-RELEASED ON TIMEOUT **"
                        guard.release()
                        if (guard.isHeld()) {
                            guard.state = 1
                            guard.notifyWaiters()
                        }
                    }
                }
            }
        }
    }
}
