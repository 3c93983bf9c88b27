/*
 * Loads a built-in look by name and applies it to the session through the plugin, returning its
 * display name. As a function it throws loader errors as CodedException carrying the loader's
 * code; as a Runnable it does the same work and leaves the return value unused.
 */
package app.common

import app.camera2.CameraState
import app.camera2.CodedException
import app.camera2.EffectsPlugin
import app.effects.CodedError
import app.effects.LookLoader
import app.effects.ModelPayload

/**
 * Applies the built-in look [name] to the session and returns its display name. Runs as a
 * runAsync action (kind 1) or on its own thread from the debug receiver (kind 10).
 */
class ActionTask(
    val plugin: EffectsPlugin,
    val name: String,
    val state: CameraState,
    val kind: Int,
) : () -> Any?, Runnable {
    override fun invoke(): Any? =
        when (val loaded = LookLoader.loadLook(plugin.appContext, name)) {
            is ModelPayload -> {
                plugin.setLook(state, loaded.config)
                loaded.config.displayName
            }
            is CodedError -> throw CodedException(loaded.errorCode, loaded.errorMessage)
            else -> throw IllegalStateException("unexpected look result")
        }

    override fun run() {
        // The debug receiver has nobody to answer; a failed load is dropped.
        runCatching { invoke() }
    }
}
