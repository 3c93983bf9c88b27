package camera.core

/** A dynamic range (encoding and bit depth), e.g. SDR 8-bit or HLG 10-bit. */
data class DynamicRangeKey(val encoding: Int, val bitDepth: Int)
