/*
 * Blocks its thread until CameraX's process camera provider is ready; any error in getting it
 * propagates out of run.
 */
package app.camera2

import androidx.camera.lifecycle.ProcessCameraProvider

/** Background half of the warm-up: opens the camera provider so start() finds it ready. */
class LazyInitTask(
    val plugin: EffectsPlugin,
    val kind: Int,
) : Runnable {
    override fun run() {
        ProcessCameraProvider.getInstance(plugin.appContext).get()
    }
}
