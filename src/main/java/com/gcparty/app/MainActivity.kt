package com.gcparty.app

import app.camera2.CameraFlutterPlugin
import app.webrtc.GravixCameraPlugin
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.weldelix.gravix_cloud.music.MusicMixerPlugin
import com.weldelix.gravix_cloud.rtc.GravixClientPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

// The app's start: registers its Flutter plugins on the engine, each once, as Flutter's generated
// registrant would.
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(FlutterWebRTCPlugin())
        flutterEngine.plugins.add(CameraFlutterPlugin())
        flutterEngine.plugins.add(GravixCameraPlugin())
        flutterEngine.plugins.add(GravixClientPlugin())
        flutterEngine.plugins.add(MusicMixerPlugin())
    }

    companion object {
        /** Replies with the payload as it is, on the calling thread. */
        @JvmStatic
        fun replyObject(result: MethodChannel.Result, payload: Any?) {
            result.success(payload)
        }
    }
}
