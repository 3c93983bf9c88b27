package app.camera2

import app.effects.TaskRunner
import app.packs.PackState

// Hands engine callbacks to the main thread: kind 0 carries a PackState,
// kind 1 a message and any other kind an error text.
class MessageSink(
    private val plugin: EffectsPlugin,
    private val kind: Int,
) : (Any?) -> Unit {
    /**
     * Unchecked casts: a payload of the wrong type throws ClassCastException on the calling
     * thread, and nothing is posted.
     */
    override fun invoke(result: Any?) {
        when (kind) {
            0 -> plugin.mainHandler.post(TaskRunner(16, plugin, result as PackState))
            1 -> plugin.mainHandler.post(ErrorReporter(plugin, result as String, 1))
            else -> plugin.mainHandler.post(ErrorReporter(plugin, result as String, 0))
        }
    }
}
