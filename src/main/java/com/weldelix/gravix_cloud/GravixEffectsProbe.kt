/*
 * Answers a Flutter method-channel query on whether the face-mesh data file can be opened from the
 * app's bundled assets. onAttachedToEngine installs the handler and keeps the channel, and
 * onDetachedFromEngine removes it, so detach does nothing unless attach ran first.
 */
package com.weldelix.gravix_cloud

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Availability probe for the effects plugin: "nativeAvailable" answers whether
// the face-mesh asset shipped with the app.
class GravixEffectsProbe {
    private var channel: MethodChannel? = null

    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "com.weldelix.gravix_rtc/effects")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "nativeAvailable" -> result.success(hasAsset(binding.applicationContext, CORE_ASSET))
                else -> result.notImplemented()
            }
        }
        this.channel = channel
    }

    fun onDetachedFromEngine() {
        channel?.setMethodCallHandler(null)
        channel = null
    }

    /**
     * True only when the asset opens; any exception, such as a missing file, gives false.
     */
    private fun hasAsset(context: Context, name: String): Boolean = runCatching {
        context.assets.open(name).close()
    }.isSuccess

    private companion object {
        const val CORE_ASSET = "face_mesh_canonical_3d.json"
    }
}
