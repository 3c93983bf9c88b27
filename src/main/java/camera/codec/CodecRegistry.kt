/*
 * findEncoderInfo takes the first regular encoder that lists the mime type, compared
 * case-insensitively, and wraps its video capabilities. It returns null when no encoder matches,
 * and size checks answer false when capabilities are absent.
 */
package camera.codec

import android.media.MediaCodecList

/** Looks up the device's encoders by mime type. */
class CodecRegistry {
    class EncoderInfo(private val caps: android.media.MediaCodecInfo.VideoCapabilities?) {
        fun isSizeSupported(width: Int, height: Int): Boolean = caps?.isSizeSupported(width, height) ?: false
    }

    fun findEncoderInfo(mime: String): EncoderInfo? {
        val info = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .firstOrNull { it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } } ?: return null
        return EncoderInfo(info.getCapabilitiesForType(mime).videoCapabilities)
    }
}
