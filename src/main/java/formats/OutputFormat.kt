/*
 * Lists the six container formats; the declaration order fixes each constant's ordinal.
 */
package formats

/** Container formats that have a codec table. */
enum class OutputFormat {
    VP8_VIDEO,
    AUDIO,
    AUDIO_VIDEO,
    BASIC_AUDIO,
    MINIMAL_AUDIO,
    FALLBACK_AUDIO,
}
