/*
 * A Runnable that stores four untyped arguments plus a long and, when run, does one of two jobs
 * chosen by kind. Kind 0 reports a lost capture buffer to a camera capture callback. Any other
 * kind starts the Flutter loader and waits for it to finish without blocking. Callers must pass
 * the arguments in the order and types that branch casts them to, or run throws
 * ClassCastException.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.view.Surface
import app.capture.CaptureCallbackProxy
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.loader.FlutterLoader
import launcher.Defaults
import launcher.Initializer
import stream.Session

class CallbackRunner(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val timestamp: Long,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val proxy = first as Session
                val captureSession = second as CameraCaptureSession
                val request = third as CaptureRequest
                val surface = fourth as Surface
                // The Session argument must also be a CaptureCallbackProxy, and the event goes to
                // the callback it wraps; the stored long is passed as the frame number.
                val callback = (proxy as CaptureCallbackProxy).callback
                callback.onCaptureBufferLost(captureSession, request, surface, timestamp)
            }
            else -> {
                val initializer = first as Initializer
                val loader = second as FlutterLoader
                val handler = third as Handler
                val shellArgs = fourth as FlutterShellArgs
                // startInitialization must run before ensureInitializationCompleteAsync. The
                // Loader callback then runs on the given handler and gets the initializer, loader,
                // shell arguments and stored long.
                loader.startInitialization(Defaults.appContext)
                loader.ensureInitializationCompleteAsync(Defaults.appContext, null, handler, Loader(initializer, loader, shellArgs, timestamp))
            }
        }
    }
}
