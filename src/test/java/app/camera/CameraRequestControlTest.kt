/*
 * Drives CameraRequestControl on Robolectric's camera through a sequence of steps. Outputs are
 * configured, a capture session is opened, request parameters are applied at a priority, a
 * repeating request is started with the torch on, and a built request is checked for the merged
 * values. Steps return deferred results, and opening needs the main looper idled.
 */
package app.camera

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.view.Surface
import androidx.camera.core.impl.Config.OptionPriority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraRequestControlTest {
    companion object {
        /**
         * Runs whatever is queued on the main looper, where the camera callbacks are delivered.
         */
        private fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Robolectric's camera "0", opened. */
        fun openCamera(): CameraDevice {
            val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)!!
            shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
            var device: CameraDevice? = null
            manager.openCamera("0", object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { device = camera }
                override fun onDisconnected(camera: CameraDevice) {}
                override fun onError(camera: CameraDevice, error: Int) {}
            }, Handler(Looper.getMainLooper()))
            // The open callback runs on the main-looper handler, so device is set only after
            // idling.
            idle()
            return device!!
        }
    }

    @Test
    fun parametersMakeTheRequestsOfAnOpenCamera() {
        val control = CameraRequestControl(openCamera(), Handler(Looper.getMainLooper()), CoroutineScope(Dispatchers.Unconfined), null)
        val surface = Surface(SurfaceTexture(1))
        control.configureOutputs(emptyList<Any>(), listOf(surface), emptyList<Any>())
        val opened = control.openCapture()
        idle()
        assertTrue(opened.isCompleted)

        val ev = CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION
        // Keys named with the camera2 option prefix set that CaptureRequest key,
        // "android.request.tag" sets the tag, and the unknown key is dropped without error.
        control.applyRequest(mapOf("camera2.captureRequest.option.${ev.name}" to 2, "android.request.tag" to 5, "unknown" to 1), ParameterType.DEFAULT, OptionPriority.REQUIRED)
        assertTrue(control.startRepeating(listOf(surface)).isCompleted)
        // Torch on shows up as FLASH_MODE_TORCH in built requests.
        control.setTorch(true, emptySet<Any>())
        // An optional value does not replace a required one.
        val request = control.buildRequest(mapOf(ev to 0), OptionPriority.OPTIONAL).getCompleted()
        assertEquals(2, request.get(ev))
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, request.get(CaptureRequest.FLASH_MODE))
        assertEquals(5, request.tag)
        assertTrue(control.stopRepeating().isCompleted)
        control.close()
        // Once closed, starting again completes with IllegalStateException instead of throwing.
        assertTrue(control.startRepeating(listOf(surface)).getCompletionExceptionOrNull() is IllegalStateException)
    }
}
