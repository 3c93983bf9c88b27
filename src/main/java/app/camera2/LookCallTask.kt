/*
 * Runs one look method call: it parses the call's look source, loads it, and applies it either as
 * the base look through the plugin or as the session's overlay. Loader errors become
 * CodedException, so the caller sees the loader's own code and message.
 */
package app.camera2

import app.effects.CodedError
import app.effects.LookLoader
import app.effects.ModelPayload
import io.flutter.plugin.common.MethodCall

/**
 * Resolves the call's look source. Kind 0 makes it the base look and returns its display name;
 * kind 1 makes it the overlay and returns the session's warnings.
 */
class LookCallTask(
    val plugin: EffectsPlugin,
    val call: MethodCall,
    val state: CameraState,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        val source = EffectsPlugin.parseLookSource(call)
        val look = when (val loaded = LookLoader.resolveSource(plugin.appContext, source)) {
            is ModelPayload -> loaded.config
            is CodedError -> throw CodedException(loaded.errorCode, loaded.errorMessage)
            else -> throw IllegalStateException("unexpected look result")
        }
        // Any kind other than 0 takes the overlay branch.
        return when (kind) {
            0 -> {
                plugin.setLook(state, look)
                look.displayName
            }
            else -> {
                state.overlay = look
                plugin.currentLookValues(state)
            }
        }
    }
}
