/*
 * Runnable that creates a FlutterEngine from the shell arguments and publishes it on the
 * Initializer. It then starts the Dart callback named by the handle, from the loader's app bundle.
 */
package app.camera

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.loader.FlutterLoader
import io.flutter.view.FlutterCallbackInformation
import launcher.Defaults
import launcher.Initializer

/** Once Flutter is initialized: a new engine that runs the Dart callback of the handle. */
class Loader(
    val initializer: Initializer,
    val loader: FlutterLoader,
    val shellArgs: FlutterShellArgs,
    val callbackHandle: Long,
) : Runnable {
    override fun run() {
        val appBundlePath = loader.findAppBundlePath()
        val context = Defaults.appContext
        val engine = FlutterEngine(context, shellArgs.toArray())
        // The engine is published before the callback starts, so it is reachable while the Dart
        // side runs.
        initializer.engine = engine
        val info = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
        engine.dartExecutor.executeDartCallback(DartExecutor.DartCallback(context.assets, appBundlePath, info))
    }
}
