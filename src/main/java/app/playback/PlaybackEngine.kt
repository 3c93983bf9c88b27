/*
 * Holds the state that updatePlaybackInfo writes: the current period info, the last update's
 * arguments and, for reported seeks, the window and position. Timeline lookups share one
 * PeriodScratch, which getPeriod overwrites on each call.
 */
package app.playback

/** Player state that queued playback-info updates are applied to (TaskRunner kind 6). */
class PlaybackEngine(var currentInfo: PeriodInfo, val periodHolders: List<PeriodHolder>) {
    var pendingOperations = 0
    var pendingSeek = false
    var pendingSeekMs = 0L
    var currentWindowIndex = -1
    var currentPositionUs = 0L
    val periodScratch = PeriodScratch()
    // Last update applied, in the order updatePlaybackInfo takes them.
    var lastReason = 0
    var lastSeekReported = false
    var lastRequestUs = 0L
    var lastSeekIndex = -1

    /** The window a resolved seek lands in: the current one, or the first when none is set. */
    fun resolveWindowIndex(): Int = if (currentWindowIndex >= 0) currentWindowIndex else 0

    fun updatePlaybackInfo(
        info: PeriodInfo, reason: Int, seekReported: Boolean, seekMs: Long,
        requestUs: Long, index: Int, flag: Boolean
    ) {
        currentInfo = info
        lastReason = reason
        lastSeekReported = seekReported
        pendingSeekMs = seekMs
        lastRequestUs = requestUs
        lastSeekIndex = index
        // Window and position move only for a reported seek that flag does not suppress. With
        // seekReported true, flag false, index 2 and requestUs 5000, the window becomes 2 at 5000
        // µs; with flag true both stay unchanged.
        if (seekReported && !flag) {
            currentWindowIndex = index
            currentPositionUs = requestUs
        }
    }
}

/** A batch of pending operations, with an optional seek, ending in [periodInfo]. */
class PendingUpdate(val delta: Int, val hasSeek: Boolean, val seekMs: Long, val periodInfo: Any?)

/** Where playback stands: timeline, period, position and window sequence. */
class PeriodInfo(val timeline: Timeline, val periodId: PeriodId, val positionUs: Long, val windowSequence: Long)

/** A period; ad periods carry an ad group index. */
data class PeriodId(val uid: Any, val adGroupIndex: Int = -1) {
    /**
     * -1 is the default and marks a content period; any other index marks an ad.
     */
    fun isAd(): Boolean = adGroupIndex != -1
}

/** Periods by uid with their offsets in the window (µs). */
open class Timeline(private val periodOffsetsUs: Map<Any, Long>) {
    fun isEmpty(): Boolean = periodOffsetsUs.isEmpty()

    /**
     * An unknown uid gives offset 0; the same scratch is filled and returned, so callers must read
     * it before the next call.
     */
    fun getPeriod(uid: Any, scratch: PeriodScratch): PeriodScratch {
        scratch.offsetUs = periodOffsetsUs[uid] ?: 0L
        return scratch
    }
}

/** A timeline made of one timeline per playlist item. */
class PlaylistTimeline(periodOffsetsUs: Map<Any, Long>, val windows: Array<Timeline>) : Timeline(periodOffsetsUs)

class PeriodScratch {
    var offsetUs = 0L
}

/** Holds the timeline of one playlist item. */
class PeriodHolder {
    var timeline: Timeline? = null
}

/** Lock a playback thread holds while it changes state. */
class LockObject

/** A seek to [positionMs] waiting to be applied. */
class SeekRequest(val positionMs: Long)
