/*
 * Gives classes of this package second names, so code written against those names compiles here.
 */
package app.camera2

// Names the plugin's files use for classes that live here under another name.
typealias GravixEffectsPlugin = EffectsPlugin
typealias SwitchCameraTask = ReadinessPoller
typealias CameraStateTask = DelayedAction
typealias PackStatusListener = MessageSink
typealias SessionReceiver = SettingsReceiver
