/*
 * Holds one EffectsPlugin from engine attach to engine detach, creating it in onAttachedToEngine
 * and clearing it afterwards. The activity callbacks use safe calls, so any that arrive while no
 * instance exists do nothing.
 */
package app.camera2

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

// Flutter entry point; forwards every engine and activity callback to EffectsPlugin.
class CameraFlutterPlugin : FlutterPlugin, ActivityAware {
    var plugin: EffectsPlugin? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        plugin = EffectsPlugin().also { it.onAttachedToEngine(binding) }
    }

    override fun onDetachedFromEngine(
        binding: FlutterPlugin.FlutterPluginBinding,
    ) {
        plugin?.onDetachedFromEngine(binding)
        plugin = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        plugin?.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        plugin?.onDetachedFromActivityForConfigChanges()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattachment reuses onAttachedToActivity, so EffectsPlugin sees a config-change reattach
        // the same way as a first attach.
        plugin?.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        plugin?.onDetachedFromActivity()
    }
}
