/*
 * Immutable holder of a captured image and what is known of it. Each accessor returns the
 * constructor argument itself, so the Rect and Matrix handed out are the same mutable objects that
 * were passed in. EncodeRequest pairs one packet with a JPEG quality that it does not range-check.
 */
package app.bridge

import android.graphics.Matrix
import android.graphics.Rect
import android.util.Size
import app.imageutils.ExifData

/** A captured image with what is known of it, on its way to encoding. */
class ImagePacket(
    private val data: Any,
    private val format: Int,
    private val exif: ExifData?,
    private val size: Size,
    private val cropRect: Rect,
    private val rotationDegrees: Int,
    private val sensorToBufferTransform: Matrix,
    private val captureResult: Any?,
) {
    fun data(): Any = data
    fun format(): Int = format
    fun exif(): ExifData? = exif
    fun size(): Size = size
    fun cropRect(): Rect = cropRect
    fun rotationDegrees(): Int = rotationDegrees
    fun sensorToBufferTransform(): Matrix = sensorToBufferTransform
    fun captureResult(): Any? = captureResult
}

/** A packet to encode at [jpegQuality]. */
class EncodeRequest(val packet: ImagePacket, val jpegQuality: Int)
