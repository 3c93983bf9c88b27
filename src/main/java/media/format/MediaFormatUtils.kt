/*
 * Helpers that read a MediaFormat with a default value and give a muxer track its own format.
 */
package media.format

import android.media.MediaFormat

/** MediaFormat reads with defaults, and the copy a muxer track keeps. */
object MediaFormatUtils {
    /**
     * Checking the key first returns the default instead of failing on an absent key.
     */
    fun getFloat(format: MediaFormat, key: String, defaultValue: Float): Float =
        if (format.containsKey(key)) format.getFloat(key) else defaultValue

    /**
     * The track gets a separate MediaFormat object built from the given one.
     */
    fun createFormat(format: MediaFormat): MediaFormat = MediaFormat(format)
}
