/*
 * Runs on whatever thread executes it and never answers directly: every outcome is posted to
 * plugin.mainHandler. The action constructor always sets kind 0 and no future, so an instance
 * built with it takes the action path.
 */
package app.effects

import app.camera2.CodedException
import app.camera2.EffectsPlugin
import app.camera2.ResultDispatcher
import app.results.ResultHolder
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * Runs a blocking plugin action on a worker thread and answers its call on the main thread: the
 * value, a CodedException's code, or E_INTERNAL. Kind 8 waits for the warm-up future instead and
 * answers true.
 */
class LookTask private constructor(
    private val action: (() -> Any?)?,
    private val plugin: EffectsPlugin,
    private val future: Future<*>?,
    override val result: MethodChannel.Result,
    private val kind: Int,
) : Runnable, ResultHolder {
    constructor(action: () -> Any?, plugin: EffectsPlugin, result: MethodChannel.Result) :
        this(action, plugin, null, result, 0)

    constructor(plugin: EffectsPlugin, future: Future<*>, result: MethodChannel.Result, kind: Int) :
        this(null, plugin, future, result, kind)

    override fun run() {
        val handler = plugin.mainHandler
        try {
            if (kind == 8) {
                // Blocks this worker until warm-up ends; a warm-up failure surfaces here as an
                // ExecutionException.
                future!!.get()
                handler.post(ResultDispatcher(result, true, 0))
            } else {
                handler.post(TaskRunner(26, this, action!!.invoke()))
            }
        } catch (e: Throwable) {
            // Unwraps the failure that future.get wraps, so a CodedException thrown during warm-up
            // keeps its own code.
            val cause = if (e is ExecutionException && e.cause != null) e.cause!! else e
            if (cause is CodedException) handler.post(TaskRunner(17, result, cause))
            else handler.post(TaskRunner(18, result, cause))
        }
    }
}
