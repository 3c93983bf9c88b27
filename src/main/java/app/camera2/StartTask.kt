/*
 * Assembles a camera session after warm-up and answers Flutter's start() call. The heavy setup
 * runs on the calling thread: waiting on the warm-up future, then creating the renderer, its GL
 * thread, the surface producer, the camera controller and the state. One main-thread post then
 * publishes the session, registers the debug receiver and starts the camera. Every failure, before
 * or inside that post, is answered through TaskRunner on the main thread.
 */
package app.camera2

import android.content.Context
import android.content.IntentFilter
import android.opengl.EGL14
import android.opengl.EGLContext
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import app.effects.BeautyRenderer
import app.effects.GlRenderThread
import app.effects.LensFacing
import app.effects.TaskRunner
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future

/**
 * Builds a camera session once warm-up is done: renderer and render thread, the Flutter texture
 * the output goes to, the camera controller and the session state; then starts the camera and
 * answers start() with `{textureId, width, height}`.
 */
class StartTask(
    val plugin: EffectsPlugin,
    val future: Future<*>,
    val result: MethodChannel.Result,
    val owner: LifecycleOwner,
    val lens: LensFacing,
    val fps: Int,
    val resolution: Int,
    val mirrorStream: Boolean,
    val streamResolution: Int,
    val streaming: Boolean,
    val kind: Int,
) : Runnable {
    override fun run() {
        val main = plugin.mainHandler
        try {
            try {
                // Blocks until the warm-up future finishes; ExecutionException is unwrapped so the
                // reply carries the warm-up's own error.
                future.get()
            } catch (e: ExecutionException) {
                throw e.cause ?: e
            }
            val context = plugin.appContext
            val renderer = BeautyRenderer(context)
            // The render context shares textures with flutter_webrtc's root context when the
            // WebRTC bridge is attached.
            val shared = CallbackRegistry.listener?.invoke() as EGLContext? ?: EGL14.EGL_NO_CONTEXT
            val thread = GlRenderThread(renderer, shared)
            // A null result from callOnRenderThread means the renderer never initialised on its
            // thread, which is reported as E_GL.
            thread.callOnRenderThread { renderer.initOnRenderThread() }
                ?: throw CodedException("E_GL", "render thread did not start")
            // Portrait output over the camera's 4:3 frames, `resolution` pixels wide.
            val width = resolution
            // Integer division: resolution 720 gives 720 × 960, and 721 gives 721 × 961.
            val height = resolution * 4 / 3
            val producer = plugin.textureRegistry.createSurfaceProducer()
            producer.setSize(width, height)
            producer.setCallback(SurfaceCallback(thread, renderer, producer, width, height))
            thread.callOnRenderThread(SurfaceInitTask(renderer, producer, width, height, 0))

            val controller = CameraController(context, renderer, thread)
            controller.lensFacing = lens
            controller.targetFps = fps
            controller.lifecycleOwner = owner
            controller.faceExposure = plugin.faceExposure
            // The start resolution first, so that the low-end filter's 480 (configure) holds over it.
            renderer.setHeight(resolution)
            controller.configure(resolution, fps, plugin.lowEndFilter == "on", plugin.lowEndFilter == "auto")
            // The provider is fetched again here, and get() blocks until it is ready.
            controller.cameraProvider = ProcessCameraProvider.getInstance(context).get()

            val state = CameraState(plugin, renderer, thread, controller, producer)
            // State is built and configured before the main-thread post, so the session is
            // complete by the time it becomes visible through plugin.session.
            state.setEnabled(streaming)
            renderer.setMirror(mirrorStream)
            renderer.streamResolution = streamResolution
            renderer.setAutoResolutionEnabled(plugin.autoResolution)
            renderer.performanceMode = plugin.performanceMode
            renderer.faceTracker.statusSink = MessageSink(plugin, 1)
            renderer.startTracking()

            main.post {
                // A stop() or second start() may have come first.
                if (plugin.session != null) {
                    // This build's render thread and producer are released so they do not outlive
                    // the rejected start.
                    thread.release()
                    producer.release()
                    result.error("E_ALREADY_STARTED", "stop() first", null)
                    return@post
                }
                try {
                    // The session is published first; on any later failure the catch below calls
                    // releaseSession after it.
                    plugin.session = state
                    val receiver = SettingsReceiver(plugin, 0)
                    // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of the debug
                    // receiver.
                    context.registerReceiver(
                        receiver, IntentFilter(context.packageName + DEBUG_ACTION), Context.RECEIVER_NOT_EXPORTED,
                    )
                    plugin.receiver = receiver
                    controller.startCamera()
                    // The once-a-second perf report runs while the session does.
                    renderer.stats.started = true
                    main.post(renderer.stats.taskRunner)
                    // The default look goes on once the session exists (only if none was applied).
                    plugin.executor.execute(ControllerTask(plugin, 1))
                    result.success(mapOf("textureId" to producer.id(), "width" to width, "height" to height))
                } catch (t: Throwable) {
                    plugin.releaseSession()
                    // Codes 17 and 18 pick TaskRunner's branch for coded and for other errors; it
                    // replies to result here, already on the main thread.
                    TaskRunner(if (t is CodedException) 17 else 18, result, t).run()
                }
            }
        } catch (t: Throwable) {
            // Failures before the post also reach Flutter from the main thread, where
            // MethodChannel replies belong.
            main.post(TaskRunner(if (t is CodedException) 17 else 18, result, t))
        }
    }

    companion object {
        /** Debug-tuning broadcast: `<package>` + this action, extras as SettingsReceiver reads them. */
        const val DEBUG_ACTION = ".GRAVIX_DEBUG"
    }
}
