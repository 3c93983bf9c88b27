package camera.video

import android.util.Size
import camera.core.DynamicRangeKey

/** What the camera offers for a recording: its dynamic ranges and output sizes per format. */
interface CameraCapabilities {
    val supportedDynamicRanges: Set<DynamicRangeKey>
    fun getSupportedResolutions(format: Int): List<Size>
}

class DynamicRangeRequest(val mime: String, val capabilities: CameraCapabilities)

/** Ranges camera and encoder share, with a recording size per profile; `(0)` is the empty result. */
class DynamicRangeResult(val ranges: Set<DynamicRangeKey>, val sizes: Map<ProfileEntry, Size>) {
    constructor(@Suppress("UNUSED_PARAMETER") empty: Int) : this(emptySet(), emptyMap())
}

/** A quality level with the sizes it typically records at, best first. */
class ProfileEntry(val name: String, val typicalSizes: List<Size>) {
    companion object {
        val allEntries: List<Any> = listOf(
            ProfileEntry("UHD", listOf(Size(3840, 2160))),
            ProfileEntry("FHD", listOf(Size(1920, 1080), Size(1920, 1088))),
            ProfileEntry("HD", listOf(Size(1280, 720))),
            ProfileEntry("SD", listOf(Size(720, 480), Size(640, 480))),
        )
    }
}
