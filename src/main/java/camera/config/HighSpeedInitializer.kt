/*
 * Computes each lazy value from the camera metadata or from another lazy of HighSpeedRanges, so
 * kind 1 reads highSpeedSizes and kind 3 reads streamConfigurationMap. Kind 0 is false when the
 * capability list is missing. Kind 3 also turns a thrown error into an empty list.
 */
package camera.config

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.util.Size
import androidx.camera.camera2.pipe.integration.compat.StreamConfigurationMapCompat

/**
 * The lazy values of [HighSpeedRanges], by kind: 0 whether constrained high-speed video is
 * supported, 1 the largest high-speed size, 2 the stream configuration map, 3 the high-speed sizes.
 */
class HighSpeedInitializer(val owner: HighSpeedRanges, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> owner.cameraMetadata[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES]
            ?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO) == true
        // Areas are multiplied in Long, and an empty list gives null. For example, from 1280x720
        // and 1920x1080 it picks 1920x1080, with area 2073600.
        1 -> (owner.highSpeedSizes.value as List<*>).filterIsInstance<Size>().maxByOrNull { it.width.toLong() * it.height }
        2 -> StreamConfigurationMapCompat(owner.cameraMetadata[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP])
        // No map or no sizes gives an empty list.
        else -> runCatching {
            (owner.streamConfigurationMap.value as StreamConfigurationMapCompat).toStreamConfigurationMap()?.highSpeedVideoSizes?.toList()
        }.getOrNull() ?: emptyList<Size>()
    }
}
