/*
 * Exposes a Flutter method channel that adds GPU-processed camera frames to a flutter_webrtc media
 * stream as a new video track, or detaches them. attach finds the running camera's callback
 * through CallbackRegistry. It then checks the stream, the peer connection factory and a
 * render-thread EGL context, in that order, builds a YuvCapturer sharing that context and hands it
 * to the callback. Each missing piece ends the call with its own error code. The engine kept at
 * onAttachedToEngine is used to look up the WebRTC plugin, and onDetachedFromEngine clears it.
 */
package app.webrtc

import app.camera.MediaConfigFactory
import app.camera2.CallbackRegistry
import app.camera2.CameraState
import app.camera2.GravixEffectsPlugin
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import android.opengl.EGLContext
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class GravixCameraPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private lateinit var channel: MethodChannel
    private var engine: FlutterEngine? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        engine = binding.flutterEngine
        CallbackRegistry.listener = MediaConfigFactory(2)
        channel = MethodChannel(binding.binaryMessenger, "gravix_effects_webrtc")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        engine = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "attach" -> handleAttach(call, result)
                "detach" -> {
                    // Detach the capturer from the running camera, if any.
                    val cb = CallbackRegistry.listeners.firstNotNullOfOrNull {
                        (it as GravixEffectsPlugin).session?.callback
                    }
                    // Success is reported even when no running session was found.
                    cb?.z(null)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Any throwable, including a failed cast of a registry listener, goes back to Dart as
            // E_INTERNAL with its class name and message instead of escaping the handler.
            result.error("E_INTERNAL", "${t.javaClass.simpleName}: ${t.message}", null)
        }
    }

    fun handleAttach(call: MethodCall, result: MethodChannel.Result) {
        val cb = CallbackRegistry.listeners
            .firstNotNullOfOrNull { (it as GravixEffectsPlugin).session?.callback }
        if (cb == null) {
            result.error("E_NOT_STARTED", "start the GravixCamera first", null)
            return
        }
        val streamId = call.argument<String>("streamId")
        if (streamId == null) {
            result.error("E_ARGS", "streamId missing", null)
            return
        }
        val textureFrames = call.argument<Boolean>("textureFrames") ?: false

        // If the engine is gone or holds no such plugin, the shared singleton is used instead.
        val webrtc = engine?.plugins?.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
            ?: FlutterWebRTCPlugin.sharedSingleton
        if (webrtc == null) {
            result.error("E_WEBRTC", "flutter_webrtc not initialised", null)
            return
        }
        val stream = webrtc.getStreamForId(streamId, "")
        if (stream == null) {
            result.error("E_WEBRTC", "stream $streamId not found", null)
            return
        }
        val factory = webrtc.peerConnectionFactory
        if (factory == null) {
            result.error("E_WEBRTC", "no PeerConnectionFactory", null)
            return
        }
        // The session counts only while it is the very object the callback holds as c; otherwise
        // eglContext stays null and the call fails with E_GL.
        val liveSession = (cb.b as GravixEffectsPlugin).session?.takeIf { it === cb.c as CameraState? }
        val eglContext = liveSession?.renderThread?.callOnRenderThread(MediaConfigFactory(1)) as EGLContext?
        if (eglContext == null) {
            result.error("E_GL", "no engine context", null)
            return
        }
        val source = factory.createVideoSource(false, false)
        // The random UUID gives each attach its own track id, such as gravix- followed by 36
        // characters.
        val track = factory.createVideoTrack("gravix-" + UUID.randomUUID(), source)
        val capturer = YuvCapturer(
            source.capturerObserver,
        eglContext,
            textureFrames,
        )
        // Tell the source that capturing has started.
        source.capturerObserver.onCapturerStarted(true)
        stream.addTrack(track)
        // On a false result the capturer is stopped, which tears down its EGL context and ends its
        // thread, and the track leaves the stream.
        if (!cb.z(capturer)) {
            capturer.stop()
            stream.removeTrack(track)
            track.dispose()
            source.dispose()
            result.error("E_NOT_STARTED", "the camera stopped", null)
            return
        }
        result.success(mapOf("trackId" to track.id()))
    }
}
