package camera.config

import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.camera2.pipe.integration.compat.StreamConfigurationMapCompat
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import android.util.Size

class HighSpeedRanges(val cameraMetadata: CameraMetadata) {

    val lazyFlag: Lazy<Any?> = lazy(HighSpeedInitializer(this, 0))
    val lazyKey: Lazy<Any?> = lazy(HighSpeedInitializer(this, 1))
    val highSpeedCache: Lazy<Any?> = lazy(HighSpeedInitializer(this, 2))
    val lazyLast: Lazy<Any?> = lazy(HighSpeedInitializer(this, 3))

    fun fixedFpsRanges(values: List<Size>): Array<Range<Int>>? {
        val size = values.size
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
    fun getHighSpeedRanges(ss: Size): List<Range<Int>> = runCatching {
        ((highSpeedCache.value as StreamConfigurationMapCompat).toStreamConfigurationMap() as StreamConfigurationMap?)
            ?.getHighSpeedVideoFpsRangesFor(ss)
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
