/*
 * Tracks the current Dart listener of an event channel: onListen stores its sink, onCancel clears
 * it, and volatile makes the change visible to other threads.
 */
package app.events

import io.flutter.plugin.common.EventChannel

/** The Dart listener's sink of an event channel, while one listens. */
class EventSinkHolder : EventChannel.StreamHandler {
    @JvmField @Volatile var sink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }
}
