/*
 * Each PlaybackTask subclass sends one player event to Dart by invoking a method on the handler's
 * channel. onError passes the error map and onBuffering the mode; onPlay, onPause and onComplete
 * pass no arguments.
 */
package app.playback

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * The Flutter-side owner of an animation player: events go to Dart on [events], launched in [mScope]
 * (no scope, no events). [mRetries] counts buffering events in a row.
 */
class PlaybackHandler(val events: MethodChannel, @JvmField var mScope: CoroutineScope?) {
    @JvmField var mRetries = 0
    @JvmField var isRetryInProgress = false
}

/** A player event sent to Dart when launched. */
abstract class PlaybackTask(val handler: PlaybackHandler) {
    /**
     * run is a suspend function, so it can only be called from a coroutine, such as one launched
     * in mScope.
     */
    abstract suspend fun run()
}

class ErrorTask(handler: PlaybackHandler, val info: Map<String, Any>, continuation: Any?) : PlaybackTask(handler) {
    override suspend fun run() = handler.events.invokeMethod("onError", info)
}

class BufferingTask(handler: PlaybackHandler, val mode: Int, continuation: Any?) : PlaybackTask(handler) {
    override suspend fun run() = handler.events.invokeMethod("onBuffering", mode)
}

class PlayTask(handler: PlaybackHandler, continuation: Any?) : PlaybackTask(handler) {
    override suspend fun run() = handler.events.invokeMethod("onPlay", null)
}

class PauseTask(handler: PlaybackHandler, continuation: Any?) : PlaybackTask(handler) {
    override suspend fun run() = handler.events.invokeMethod("onPause", null)
}

class CompleteTask(handler: PlaybackHandler, continuation: Any?) : PlaybackTask(handler) {
    override suspend fun run() = handler.events.invokeMethod("onComplete", null)
}
