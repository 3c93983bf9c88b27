/*
 * Routes player events to listeners. EventReporter stamps each event with elapsedRealtime and the
 * current media period, then sends it to every listener. EventQueue holds listener tasks until
 * flushEvents runs them in the order they were queued.
 */
package app.player

import android.os.SystemClock
import app.player.util.HandlerWrapper
import java.util.concurrent.CopyOnWriteArrayList

/** The player session a wrapper reaches: its event [reporter] and its [pending] requests. */
class SessionHolder(val session: PlayerSession)

class PlayerSession(val reporter: EventReporter) {
    val pending = ArrayList<Any?>()
}

/** Sends player events, stamped with an [EventTime], to every listener. */
class EventReporter {
    val state = ReporterState()
    val listeners = CopyOnWriteArrayList<(EventTime, Int, Any) -> Unit>()

    fun eventTimeFor(periodId: app.source.MediaPeriodKey?): EventTime =
        EventTime(SystemClock.elapsedRealtime(), periodId)

    /**
     * state.periodId must be null or a MediaPeriodKey; anything else makes the cast throw.
     */
    fun currentEventTime(): EventTime = eventTimeFor(state.periodId as app.source.MediaPeriodKey?)

    fun sendEvent(time: EventTime, eventId: Int, event: Any) {
        // CopyOnWriteArrayList iterates a snapshot, so adding or removing a listener during
        // dispatch does not change who receives this event.
        for (l in listeners) l(time, eventId, event)
    }
}

class ReporterState {
    var periodId: Any? = null
}

class EventTime(val realtimeMs: Long, val periodId: app.source.MediaPeriodKey?)

/** The owner a session wrapper points at, and its player's listener queue. */
class PlayerOwner(val player: PlayerHandle)

class PlayerHandle(val eventQueue: EventQueue)

/**
 * Listener events queued on the player's thread ([handler]) and sent in order by [flushEvents].
 * [queuedCount] counts queued events, [lastFlag] is the flag of the last send.
 */
class EventQueue(val handler: HandlerWrapper) {
    var queuedCount = 0
    var lastFlag: Int? = null
    val listeners = CopyOnWriteArrayList<(Int, Int) -> Unit>()
    private val queued = ArrayDeque<Runnable>()

    fun queueEvent(task: Runnable) {
        queued.addLast(task)
    }

    fun flushEvents(flag: Int) {
        lastFlag = flag
        // Tasks run first in, first out, and a task queued during the flush runs in the same flush
        // because the loop rechecks the queue; queuedCount is not changed here.
        while (queued.isNotEmpty()) queued.removeFirst().run()
    }
}

/** A listener event carrying an index and its kind. */
class IndexedAction(val index: Int, val kind: Int) {
    /**
     * Calls the listener with index first, then kind.
     */
    fun invoke(listener: (Int, Int) -> Unit) = listener(index, kind)
}

/** Event 1033 body: renderer-ready, listener code [code]. */
class ListenerEvent(val code: Int)

/** Player pieces the renderer-ready report (TaskRunnable type 2) reads. */
class PlayerCore(val renderers: Array<RendererHolder>, val analytics: EventReporter)

class RendererHolder(val renderer: Any)

/** A renderer of one track type (C.TRACK_TYPE_*). */
fun interface TrackRenderer {
    fun getTrackType(): Int
}
