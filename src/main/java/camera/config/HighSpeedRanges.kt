/*
 * Derives high-speed video frame-rate ranges from CameraMetadata, holding each derived value in a
 * Lazy built once on first access. getHighSpeedRanges reads the lazily built stream configuration
 * map, and fixedFpsRanges narrows those ranges for a request that repeats one size.
 */
package camera.config

import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.camera2.pipe.integration.compat.StreamConfigurationMapCompat
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import android.util.Size

class HighSpeedRanges(val cameraMetadata: CameraMetadata) {

    val highSpeedSupported: Lazy<Any?> = lazy(HighSpeedInitializer(this, 0))
    val maxHighSpeedSize: Lazy<Any?> = lazy(HighSpeedInitializer(this, 1))
    val streamConfigurationMap: Lazy<Any?> = lazy(HighSpeedInitializer(this, 2))
    val highSpeedSizes: Lazy<Any?> = lazy(HighSpeedInitializer(this, 3))

    fun fixedFpsRanges(values: List<Size>): Array<Range<Int>>? {
        val size = values.size
        // Only one or two sizes that are all equal pass, e.g. two 1280x720 entries pass, while two
        // different sizes or three equal ones return null.
        if ((size >= 1) && (size < 3) && values.distinct().size == 1) {
            getHighSpeedRanges(values[0]).takeIf { it.isNotEmpty() }?.let { ranges ->
                val filtered = if (values.size == 2) {
                    ranges.filter { it.lower == it.upper }
                } else ranges
                return filtered.toTypedArray()
            }
        }
        return null
    }

    // Empty when the stream configuration map is missing or the query fails.
    fun getHighSpeedRanges(size: Size): List<Range<Int>> = runCatching {
        ((streamConfigurationMap.value as StreamConfigurationMapCompat).toStreamConfigurationMap() as StreamConfigurationMap?)
            ?.getHighSpeedVideoFpsRangesFor(size)
    }.getOrNull()?.asList() ?: emptyList()

    companion object {
        @JvmField
        val FIXED_FPS_RANGE_120: Range<Int> = Range(120, 120)

        @JvmStatic
        fun intersectAll(lists: List<List<Range<Int>>>): List<Range<Int>> {
            if (lists.isEmpty()) return emptyList()
            val intersection = lists.first().toMutableList()
            lists.drop(1).forEach(intersection::retainAll)
            return intersection
        }
    }
}
