/*
 * Maps each DynamicRangeKey to a Bucket, whose table goes from a range name to mime types and
 * their profile ids. The linked map keeps the order SDR, HLG, then HDR10 when iterated.
 */
package camera.profiles

import camera.core.DynamicRangeKey

/** Encoder profiles by dynamic range: per range, tables of mime type to profile ids. */
object MimeConstants {
    class Bucket(val mimeTables: Map<String, Map<String, List<Int>>>)

    val SDR = DynamicRangeKey(1, 8)
    val HLG_10BIT = DynamicRangeKey(3, 10)
    val HDR10_10BIT = DynamicRangeKey(4, 10)

    // MediaCodecInfo.CodecProfileLevel values.
    val profilesByRange: Map<DynamicRangeKey, Bucket> = linkedMapOf(
        SDR to Bucket(mapOf("sdr" to mapOf("video/avc" to listOf(8), "video/hevc" to listOf(1)))),
        HLG_10BIT to Bucket(mapOf("hlg" to mapOf("video/hevc" to listOf(2)))),
        HDR10_10BIT to Bucket(mapOf("hdr10" to mapOf("video/hevc" to listOf(4096)))),
    )
}
