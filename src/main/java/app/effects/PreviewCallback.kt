/*
 * Answers the camera's request for a preview surface. It wraps the renderer's input texture in a
 * Surface sized to the requested resolution. It then runs a TaskDispatcher with that size on the
 * render thread and hands the surface over with a release callback that runs on the main handler.
 */
package app.effects

import android.util.Size
import android.view.Surface
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import app.camera2.CameraController
import app.camera2.ResultConsumer
import app.camera2.TaskDispatcher
import java.util.concurrent.Executor

/**
 * Preview surface provider: the camera draws into a Surface over the renderer's input
 * SurfaceTexture, sized as the camera asks; the Surface is released when the camera is done.
 */
class PreviewCallback(
    val controller: CameraController,
    val kind: Int,
) : Preview.SurfaceProvider {
    override fun onSurfaceRequested(request: SurfaceRequest) {
        val thread = controller.renderThread
        // When the renderer has no input texture, the method returns without providing any
        // surface.
        val input = thread.callOnRenderThread { controller.renderer.inputTexture } ?: return
        val size: Size = request.resolution
        input.setDefaultBufferSize(size.width, size.height)
        val surface = Surface(input)
        thread.callOnRenderThread(TaskDispatcher(0, controller, size))
        request.provideSurface(surface, Executor { controller.mainHandler.post(it) }, ResultConsumer(surface, 0))
    }
}
