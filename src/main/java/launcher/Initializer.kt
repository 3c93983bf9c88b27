/*
 * Sets up and launches a background Flutter isolate that runs a Dart callback chosen by its
 * handle. Constructing an Initializer stores the application context in Defaults before anything
 * else, so code that reads Defaults.appContext needs an Initializer built first. start hands the
 * shell arguments and callback handle to a CallbackRunner posted to the main looper, along with
 * this object, the loader and the main handler. engine stays null until something assigns it.
 */
package launcher

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.camera.CallbackRunner
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.loader.FlutterLoader

/** Starts a background Flutter isolate that runs a Dart callback found by its handle. */
class Initializer(context: Context, private val flutterLoader: FlutterLoader = FlutterInjector.instance().flutterLoader()) {
    // The background engine, once Loader has made it.
    @Volatile var engine: FlutterEngine? = null

    init {
        // The application context is stored rather than the one passed in. Each new Initializer
        // overwrites the previous value, and reading Defaults.appContext before any construction
        // throws UninitializedPropertyAccessException.
        Defaults.appContext = context.applicationContext
    }

    fun start(shellArgs: FlutterShellArgs, callbackHandle: Long) {
        // The handler is given to the runner as well, so later steps can post back to the main
        // thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // The loader has to be initialized on the main thread.
        mainHandler.post(CallbackRunner(this, flutterLoader, mainHandler, shellArgs, callbackHandle, 1))
    }
}
