/*
 * Holds two tests. The first checks that CaptureCallbackProxy does not call the wrapped
 * CaptureCallback directly but posts each call to the executor it was given, here a list of
 * runnables run by hand, and checks what the posted work passes on. The second registers callback
 * information under a handle, starts an Initializer with it, and checks that the engine runs that
 * Dart callback with the asset bundle and an asset manager.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.os.Handler
import android.os.Looper
import android.view.Surface
import app.capture.CaptureCallbackProxy
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.view.FlutterCallbackInformation
import launcher.Initializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallbackRunnerTest {
    @Test
    fun lostBuffersAndAbortedSequencesReachTheWrappedCallbackOnItsExecutor() {
        val lost = ArrayList<Pair<Surface?, Long>>()
        val aborted = ArrayList<Pair<CameraCaptureSession, Int>>()
        val callback = object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureBufferLost(session: CameraCaptureSession, request: CaptureRequest, target: Surface, frameNumber: Long) {
                lost += target to frameNumber
            }

            override fun onCaptureSequenceAborted(session: CameraCaptureSession, sequenceId: Int) {
                aborted += session to sequenceId
            }
        }
        val posted = ArrayList<Runnable>()
        // The executor only collects runnables, so nothing reaches the callback until the test
        // runs one.
        val proxy = CaptureCallbackProxy({ posted += it }, callback)
        // A bare session that does nothing; it is only passed through to the callbacks.
        val session = object : CameraCaptureSession() {
            override fun getDevice() = throw UnsupportedOperationException()
            override fun prepare(surface: Surface) {}
            override fun prepare(maxCount: Int, surface: Surface) {}
            override fun tearDown(surface: Surface) {}
            override fun finalizeOutputConfigurations(outputConfigs: List<OutputConfiguration>) {}
            override fun capture(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = 0
            override fun captureBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = 0
            override fun setRepeatingRequest(request: CaptureRequest, listener: CaptureCallback?, handler: Handler?) = 0
            override fun setRepeatingBurst(requests: List<CaptureRequest>, listener: CaptureCallback?, handler: Handler?) = 0
            override fun stopRepeating() {}
            override fun abortCaptures() {}
            override fun isReprocessable() = false
            override fun getInputSurface(): Surface? = null
            override fun close() {}
        }
        // CaptureRequest has no public constructor, so Robolectric creates one.
        val request = org.robolectric.shadow.api.Shadow.newInstanceOf(CaptureRequest::class.java)
        val surface = Surface(android.graphics.SurfaceTexture(1))
        proxy.onCaptureBufferLost(session, request, surface, 42L)
        assertEquals(emptyList<Pair<Surface?, Long>>(), lost)
        // Running the single posted task delivers the surface and frame number 42.
        posted.single().run()
        assertEquals(listOf(surface to 42L), lost)

        proxy.onCaptureSequenceAborted(session, 3)
        assertEquals(emptyList<Any>(), aborted)
        // The aborted call is posted too, and the last runnable is its task.
        posted.last().run()
        // The merged runner hands on the session only, with -1 for the sequence id.
        assertEquals(listOf(session to -1), aborted)
    }

    @Test
    fun backgroundIsolateRunsTheDartCallback() {
        // The handle 7 is the one passed to start below.
        FlutterCallbackInformation.register(7L, "onBackgroundMessage", "", "package:app/main.dart")
        val initializer = Initializer(RuntimeEnvironment.getApplication())
        // The shell arguments name the AOT library, and the handle picks the callback to run.
        initializer.start(FlutterShellArgs(arrayOf("--aot-shared-library-name=libapp.so")), 7L)
        // Idles the main looper so work posted by start has run before the engine is read.
        shadowOf(Looper.getMainLooper()).idle()
        val callback = initializer.engine!!.dartExecutor.executedCallbacks.single()
        // The bundle path is Flutter's asset directory name.
        assertEquals("flutter_assets", callback.pathToBundle)
        assertEquals("onBackgroundMessage", callback.callbackHandle.callbackName)
        assertNotNull(callback.androidAssetManager)
    }
}
