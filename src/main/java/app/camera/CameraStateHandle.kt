/*
 * Serves as the camera2 state callback of one open attempt. On open, it records the device and the
 * open time, then tells the open listener, the device callback and the optional extra callback, in
 * that order. Disconnect and error share closeWith, with -1 standing for a disconnect.
 */
package app.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import app.camera.config.CameraMetadata
import app.camera.core.Threads
import app.camera.core.TimeSource

/** State callback of one open attempt: reports the device, or closes it and reports the error. */
class CameraStateHandle(
    val cameraId: String,
    val metadata: CameraMetadata,
    val attempt: Int,
    val requestedAt: Long,
    private val timeSource: TimeSource,
    private val errorListener: CameraErrorListener,
    private val listener: OpenListener,
    val quirks: CameraQuirks,
    val threads: Threads,
    private val deviceCallback: DeviceCallback,
    private val stateCallback: CameraDevice.StateCallback?,
    val sessionCallback: CameraCaptureSession.StateCallback?
) : CameraDevice.StateCallback() {
    var device: CameraDevice? = null
        private set
    /**
     * -1 until onOpened; closing does not reset it.
     */
    var openDurationMs = -1L
        private set

    override fun onOpened(camera: CameraDevice) {
        device = camera
        // Measured with timeSource against requestedAt; e.g. requested at 1000 and opened at 1250
        // gives 250.
        openDurationMs = timeSource.now() - requestedAt
        listener.onOpened(cameraId, attempt)
        deviceCallback.onDevice(camera)
        stateCallback?.onOpened(camera)
    }

    override fun onDisconnected(camera: CameraDevice) {
        closeWith(camera, -1)
        stateCallback?.onDisconnected(camera)
    }

    override fun onError(camera: CameraDevice, error: Int) {
        closeWith(camera, error)
        stateCallback?.onError(camera, error)
    }

    private fun closeWith(camera: CameraDevice, error: Int) {
        // Closed before anyone is told, so the null and error reports follow the device's
        // shutdown.
        camera.close()
        device = null
        deviceCallback.onDevice(null)
        errorListener.onCameraError(cameraId, error)
    }
}
