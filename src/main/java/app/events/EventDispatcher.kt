/*
 * Replays a fixed event list, nulls included, to each listener in list order, keeping every event.
 */
package app.events

/** Holds events for listeners that attach later; each listener gets them in order. */
class EventDispatcher(private val events: List<Any?>) {
    fun dispatchTo(listener: EventListener) {
        for (e in events) listener.onEvent(e)
    }
}

fun interface EventListener {
    fun onEvent(event: Any?)
}
