package app.camera.config

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice

/** A camera's static characteristics, read once per id. */
class CameraMetadata(val cameraId: String, val characteristics: CameraCharacteristics)

/** Extra callbacks an interop caller wants on the opened device and its sessions. */
class InteropConfig(
    val stateCallback: CameraDevice.StateCallback?,
    val sessionCallback: CameraCaptureSession.StateCallback?
)
