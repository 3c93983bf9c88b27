/*
 * Drives CameraOptionsSession against a Robolectric capture session, with DeviceCaptures recording
 * every request the camera submits. Options are added as a one-key bundle, and applyOptions writes
 * them into the ControlBridge's builder. The attached CameraRequestControl then resubmits its
 * repeating request carrying them. The returned future completes only when a capture of that
 * request or a later one is reported through the recorded callback. The second test covers the
 * failure paths: no attached session, and reset() while an operation is pending.
 */
package app.camera3

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.camera.core.CameraControl
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.MutableOptionsBundle
import app.camera.CameraRequestControl
import app.camera.CameraRequestControlTest
import app.camera.CapturePipelineTest
import app.camera.CaptureSink
import app.camera.ThreadGuard
import app.control.ControlBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import java.util.concurrent.ExecutionException

/** The device side of Robolectric's capture session: keeps each repeating or single request with its callback, so a test can complete its captures. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class DeviceCaptures : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        // Requests go into the shared companion list, so the test reads them without a handle on
        // the shadow instance; 1 is returned as the sequence id.
        requests += request to callback
        return 1
    }

    /**
     * Single captures are recorded the same way, so the capture from lock3A shows up as the newest
     * entry.
     */
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) = setRepeatingRequest(request, callback, handler)

    companion object {
        // The list lives in the companion object, so it keeps every entry recorded in the process,
        // and the test reads its tail.
        val requests = ArrayList<Pair<CaptureRequest, CameraCaptureSession.CaptureCallback?>>()
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraOptionsSessionTest {
    /**
     * The key uses the id under which exposure compensation is carried, so a value inserted here
     * appears as CONTROL_AE_EXPOSURE_COMPENSATION on the submitted request.
     */
    private val exposure = Config.Option.create<Int>("camera2.captureRequest.option.android.control.aeExposureCompensation", Int::class.java, null)

    private fun options(value: Int) = CaptureConfigHolder(MutableOptionsBundle.create().apply { insertOption(exposure, value) })

    /**
     * get() wraps a failure in ExecutionException, so this returns the underlying error, or null
     * when the future completed normally. It blocks while the future is still pending.
     */
    private fun cause(future: java.util.concurrent.Future<*>) = runCatching { future.get() }.exceptionOrNull()?.let { (it as ExecutionException).cause }

    @Test
    @RobolectricConfig(shadows = [DeviceCaptures::class])
    fun addedOptionsReachTheSessionAndCompleteWithItsCapture() {
        val sink = CaptureSink()
        val camera = CameraRequestControl(CameraRequestControlTest.openCamera(), Handler(Looper.getMainLooper()), CoroutineScope(Dispatchers.Unconfined), sink)
        val surface = Surface(SurfaceTexture(1))
        camera.configureOutputs(emptyList<Any>(), listOf(surface), emptyList<Any>())
        val opened = camera.openCapture()
        // Runs the session-open callbacks posted to the main looper, so the capture session exists
        // before the repeating request starts.
        shadowOf(Looper.getMainLooper()).idle()
        camera.startRepeating(listOf(surface))
        val control = ControlBridge()
        val options = CameraOptionsSession(control, ThreadGuard(), sink)
        options.attach(camera)
        // Adding options makes the camera resubmit its repeating request, so a new entry carrying
        // the options is recorded.
        val added = options.applyOptions(options(2))
        assertEquals(2, control.optionsBuilder.config.retrieveOption(exposure))
        val (request, callback) = DeviceCaptures.requests.last()
        assertEquals(2, request.tag)
        assertEquals(2, request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
        // Done only once a capture of that request (or a later one) completes.
        val result = Shadow.newInstanceOf(TotalCaptureResult::class.java)
        // The entry before the newest one is the repeating request from before the options were
        // added. Its completion leaves the operation pending.
        val earlier = DeviceCaptures.requests[DeviceCaptures.requests.size - 2].first
        callback!!.onCaptureCompleted(opened.getCompleted(), earlier, result)
        assertFalse(added.isDone)
        callback.onCaptureCompleted(opened.getCompleted(), request, result)
        assertNull(added.get())
        // Later options replace earlier values of the same key; a single capture of them completes them too.
        val later = options.applyOptions(options(-1))
        assertEquals(-1, control.optionsBuilder.config.retrieveOption(exposure))
        // lock3A submits a single capture, which carries the newest options and the next tag, 3.
        camera.lock3A(null, null, null, null, null, 0)
        val (single, singleCallback) = DeviceCaptures.requests.last()
        assertEquals(3, single.tag)
        singleCallback!!.onCaptureCompleted(opened.getCompleted(), single, result)
        assertTrue(later.isDone)
    }

    @Test
    fun resetAndMissingSessionFailTheOperation() = runBlocking {
        val control = ControlBridge()
        val sink = CaptureSink()
        val options = CameraOptionsSession(control, ThreadGuard(), sink)
        // With no session attached, the operation fails at once with OperationCanceledException.
        assertTrue(cause(options.applyOptions(options(1))) is CameraControl.OperationCanceledException)

        // The runBlocking scope is handed to FakeSession as its coroutine scope.
        options.attach(CapturePipelineTest.FakeSession(this))
        val pending = options.applyOptions(options(1))
        options.reset()
        assertEquals("The camera control has became inactive.", cause(pending)!!.message)
        // Besides failing the pending future, reset() clears the control's pending apply.
        assertNull(control.pendingApply)
        // After reset the sink no longer hands results to the control.
        val next = options.applyOptions(options(3))
        sink.deliver(99)
        assertFalse(next.isDone)
    }
}
