/*
 * Maps Android ImageFormat codes to readable names; any other code comes back with its number,
 * e.g. UNKNOWN(42).
 */
package app.formats

import android.graphics.ImageFormat

/** Names of image formats. */
object Formats {
    @JvmStatic
    fun fromInt(format: Int): String = when (format) {
        ImageFormat.JPEG -> "JPEG"
        ImageFormat.JPEG_R -> "JPEG_R"
        ImageFormat.YUV_420_888 -> "YUV_420_888"
        ImageFormat.PRIVATE -> "PRIVATE"
        else -> "UNKNOWN($format)"
    }
}
