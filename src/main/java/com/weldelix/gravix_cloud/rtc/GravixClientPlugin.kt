package com.weldelix.gravix_cloud.rtc

import com.weldelix.gravix_cloud.GravixEffectsProbe
import io.flutter.embedding.engine.plugins.FlutterPlugin

// The rtc hub: attaches the effects availability probe beside its own channels.
class GravixClientPlugin : FlutterPlugin {
    private val probe = GravixEffectsProbe()

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        probe.onAttachedToEngine(binding)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        probe.onDetachedFromEngine()
    }
}
