/*
 * Receives each capture result of the preview session and copies sensor readings into the
 * controller and its renderer. It counts every frame and, while frameLogging is set, builds a
 * diagnostic line at most once a second. When both ISO and exposure are positive, it updates the
 * renderer's exposure fields and steps its low-light state machine. Exposure, ISO and AE state are
 * copied into the controller only while verbose is set.
 */
package app.camera2

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.SystemClock

class FrameResultListener(val controller: CameraController) :
    CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        // Counted for every result, before any of the checks below.
        controller.frameCounter.incrementAndGet()

        // R71_CAM: noise reduction mode and frame timing, at most once a second.
        if (controller.frameLogging) {

            val now = SystemClock.elapsedRealtime()
            if (now - controller.lastFrameLogTime >= 1000L) {
                controller.lastFrameLogTime = now
                val nr =
                    result.get(CaptureResult.NOISE_REDUCTION_MODE) ?: -1
                val frameDurNs =
                    result.get(CaptureResult.SENSOR_FRAME_DURATION)
                        ?: 0L
                val expNs =
                    result.get(CaptureResult.SENSOR_EXPOSURE_TIME)
                        ?: 0L
                val isoV = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
                String.format(
                    "R71_CAM nr=%d frameDurMs=%.1f exposureMs=%.1f iso=%d",
                    nr,
                    frameDurNs / 1_000_000.0,
                    expNs / 1_000_000.0,
                    isoV
                )
            }
        }

        val iso = result.get(CaptureResult.SENSOR_SENSITIVITY) ?: 0
        val exposure = result.get(CaptureResult.SENSOR_EXPOSURE_TIME) ?: 0L
        val framePeriod = result.get(CaptureResult.SENSOR_FRAME_DURATION) ?: 0L
        // Results that lack ISO or exposure read as 0 and leave the renderer untouched.
        if (iso > 0 && exposure > 0L) {
            with(controller.renderer) {
                lightSensitivity = iso
                exposureTimeNanos = exposure
                lastFpsNanos = framePeriod
                val now = SystemClock.elapsedRealtime()
                deadlineNanos = now
                // R88_LOWLIGHT: the mode toggles once the light level has stayed past the
                // threshold (enter at >= 24000, leave below 22000) for 2 s to enter or 4 s to leave.
                val darkGain = iso.toFloat() * (exposure / 1_000_000f)
                // unchanged means no transition is pending. With the mode disabled, it holds only
                // while the state is already inactive.
                val unchanged = if (!lowLightEnabled) {
                    !lowLightActive
                } else if (lowLightActive) {
                    !(darkGain < 22000f)
                } else {
                    !(darkGain >= 24000f)
                }
                if (unchanged) {
                    lowLightSince = 0L
                } else if (!lowLightEnabled) {
                    // Disabling turns the state off at once, without waiting.
                    lowLightActive = false
                    lowLightSince = 0L
                } else {
                    val since = lowLightSince
                    // The first deviating frame starts the timer. Any frame back inside the
                    // threshold resets it through the unchanged branch, so the condition must hold
                    // without a break.
                    if (since == 0L) {
                        lowLightSince = now
                    } else if (now - since >= if (lowLightActive) 4000L else 2000L) {
                        lowLightActive = !lowLightActive
                        lowLightSince = 0L
                        String.format(
                            "R88_LOWLIGHT on=%b L=%.0f",
                            lowLightActive,
                            darkGain
                        )
                    }
                }
            }
        }

        // The remaining fields are filled only for updateExposure's verbose logging.
        if (!controller.verbose) return
        result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { controller.exposureTime = it }
        result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { controller.iso = it }
        result.get(CaptureResult.CONTROL_AE_STATE)?.let { controller.aeState = it }
    }
}
