/*
 * Constant MIME strings and track-type codes that are used to fill codec tables.
 */
package media

/** MIME types of the codec tables and the track type each slot takes. */
object Codecs {
    const val VIDEO_MIME = "video/x-vnd.on2.vp9"
    /**
     * This is the same string as BASE_MIME, so a table holding both has one entry.
     */
    const val PRIMARY_MIME = "audio/mp4a-latm"
    const val SECONDARY_MIME = "audio/3gpp"
    const val TERTIARY_MIME = "audio/amr-wb"
    const val BASE_MIME = "audio/mp4a-latm"
    const val AUDIO_MIME = "audio/opus"

    private const val TRACK_TYPE_AUDIO = 1
    private const val TRACK_TYPE_VIDEO = 2

    /**
     * Returns 2 for video slots.
     */
    fun videoOptions(): Int = TRACK_TYPE_VIDEO

    /**
     * Returns 1 for the primary audio slot.
     */
    fun primaryOptions(): Int = TRACK_TYPE_AUDIO
}
