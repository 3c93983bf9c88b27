/*
 * Checks HighSpeedRanges against a fake camera whose only metadata is a stream configuration map.
 * The map lists three high-speed video configurations: 1920x1080 at 30–120 and at 120–120 fps, and
 * 1280x720 at 240–240 fps. fixedFpsRanges turns a list of requested stream sizes into the fps
 * ranges they can share, or null when they cannot run together. intersectAll keeps only the ranges
 * that every list holds.
 */
package camera.config

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.HighSpeedVideoConfiguration
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.util.Range
import android.util.Size
import androidx.camera.camera2.pipe.CameraMetadata
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HighSpeedRangesTest {
    private val fullHd = Size(1920, 1080)
    private val hd = Size(1280, 720)

    /**
     * Only the stream configuration map key gets an answer and every other characteristic is null;
     * passing null gives a camera with no map at all.
     */
    private fun metadata(map: StreamConfigurationMap?) = object : CameraMetadata {
        @Suppress("UNCHECKED_CAST")
        override fun <T> get(key: CameraCharacteristics.Key<T>): T? =
            (if (key == CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) map else null) as T?
    }

    private fun camera(): HighSpeedRanges {
        val f = ImageFormat.PRIVATE
        // The positional constructor takes many optional tables; only one PRIVATE-format 1080p
        // stream entry with its durations and the high-speed configurations are filled, and the
        // rest are null.
        val map = StreamConfigurationMap(
            arrayOf(StreamConfiguration(f, 1920, 1080, false)), arrayOf(StreamConfigurationDuration(f, 1920, 1080, 33_333_333L)),
            arrayOf(StreamConfigurationDuration(f, 1920, 1080, 0L)), null, null, null, null, null, null, null, null, null, null, null, null,
            arrayOf(HighSpeedVideoConfiguration(1920, 1080, 30, 120, 4), HighSpeedVideoConfiguration(1920, 1080, 120, 120, 4),
                HighSpeedVideoConfiguration(1280, 720, 240, 240, 8)),
            null, true)
        return HighSpeedRanges(metadata(map))
    }

    @Test
    fun fpsRangesForTheRequestedSizes() {
        val ranges = camera()
        assertArrayEquals(arrayOf(Range(30, 120), Range(120, 120)), ranges.fixedFpsRanges(listOf(fullHd)))
        // Two streams of one size only run at fixed rates.
        assertArrayEquals(arrayOf(Range(120, 120)), ranges.fixedFpsRanges(listOf(fullHd, fullHd)))
    }

    @Test
    fun sizesThatCannotRunTogetherGiveNoRanges() {
        val ranges = camera()
        // No sizes, two different sizes, three 720p streams, or a size with no high-speed entry
        // each give null, not an empty array.
        assertNull(ranges.fixedFpsRanges(emptyList()))
        assertNull(ranges.fixedFpsRanges(listOf(fullHd, hd)))
        assertNull(ranges.fixedFpsRanges(listOf(hd, hd, hd)))
        assertNull(ranges.fixedFpsRanges(listOf(Size(640, 480))))
        // Without a map, getHighSpeedRanges yields an empty list rather than null.
        assertEquals(emptyList<Range<Int>>(), HighSpeedRanges(metadata(null)).getHighSpeedRanges(fullHd))
    }

    @Test
    fun intersectionKeepsRangesEveryListHas() {
        val a = Range(30, 120)
        val b = Range(120, 120)
        // A range survives only if every list holds it; a is missing from the middle list, so only
        // b is left.
        assertEquals(listOf(b), HighSpeedRanges.intersectAll(listOf(listOf(a, b), listOf(b), listOf(b, a))))
        // A single list comes back unchanged and in its own order, and no lists give an empty
        // result.
        assertEquals(listOf(a, b), HighSpeedRanges.intersectAll(listOf(listOf(a, b))))
        assertEquals(emptyList<Range<Int>>(), HighSpeedRanges.intersectAll(emptyList()))
    }
}
