package app.camera2

import app.effects.ModelPayload
import app.effects.PresetLoader
import app.effects.TaskRunner

/**
 * Background work for EffectsPlugin, chosen by kind.
 */
class ControllerTask(
    private val plugin: EffectsPlugin,
    private val kind: Int,
) : java.lang.Runnable {

    public override fun run() {
        // Kind 0 runs a one-off setup call with the app context and ignores failures;
        // any other kind loads the default built-in preset and posts it to the main thread.
        when (this.kind) {
            0 -> {
                // Any failure of the setup call is swallowed.
                runCatching {
                    // Reading the flag loads CameraController's class before the setup call.
                    CameraController.initialized
                    androidx.camera.lifecycle.ProcessCameraProvider.getInstance(plugin.appContext)
                }
                return
            }
            else -> {
                // The index and preset loads sit outside runCatching, so their exceptions reach
                // the caller. A null or non-ModelPayload result posts nothing.
                val preset: ModelPayload? =
                    (PresetLoader.loadBuiltInPreset(
                        plugin.appContext,
                        PresetLoader.loadPresetIndex(plugin.appContext).defaultPreset as String,
                    ) as? ModelPayload)
                if (preset != null) {
                    plugin.mainHandler.post(TaskRunner(20, plugin, preset))
                }
                return
            }
        }
    }
}
