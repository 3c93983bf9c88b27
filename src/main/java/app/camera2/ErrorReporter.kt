/*
 * Posted to the main thread, it forwards one engine message over the plugin channel and drops any
 * failure of that call.
 */
package app.camera2

/** Sends an engine status text (kind 1) or error text (kind 0) to Dart on the main thread. */
class ErrorReporter(
    val plugin: EffectsPlugin,
    val text: String,
    val kind: Int,
) : Runnable {
    override fun run() {
        runCatching { plugin.channel.invokeMethod(if (kind == 1) "onTrackerStatus" else "onError", text) }
    }
}
