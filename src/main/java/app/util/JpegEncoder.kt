/*
 * Turns a camera frame into JPEG bytes. nv21 packs the planes by stride, and YuvImage compresses
 * the crop. Only for a nonzero rotation is the JPEG decoded, turned with a Matrix, and compressed
 * again at the same quality. A failed codec step raises CodecFailedException.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.internal.utils.ImageUtil.CodecFailedException
import app.camera.CameraImage
import java.io.ByteArrayOutputStream

/** Encodes YUV_420_888 camera frames to JPEG. */
object JpegEncoder {
    /** The [crop] of [image] as a JPEG at [quality], turned by [rotationDegrees]. */
    @JvmStatic
    @Throws(CodecFailedException::class)
    fun encodeYuv(image: CameraImage, crop: Rect, quality: Int, rotationDegrees: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val yuv = YuvImage(nv21(image), ImageFormat.NV21, image.width, image.height, null)
        if (!yuv.compressToJpeg(crop, quality, out)) throw CodecFailedException("YuvImage failed to encode jpeg.")
        // Any multiple of 360, such as 0, 360 or -360, skips the decode and second encode.
        if (rotationDegrees % 360 == 0) return out.toByteArray()
        val decoded = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
            ?: throw CodecFailedException("Encoded jpeg can't be decoded for rotation.")
        val turned = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height,
            Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        val rotated = ByteArrayOutputStream()
        if (!turned.compress(Bitmap.CompressFormat.JPEG, quality, rotated)) {
            throw CodecFailedException("Rotated jpeg failed to encode.")
        }
        return rotated.toByteArray()
    }

    /** The three planes as NV21: all of Y, then V and U interleaved. */
    private fun nv21(image: CameraImage): ByteArray {
        val w = image.width
        val h = image.height
        // Y takes w*h bytes and each chroma plane a quarter of that. For example, 640x480 gives
        // 307200 + 2 * 76800 = 460800.
        val out = ByteArray(w * h * 3 / 2)
        val (y, u, v) = image.planes()
        var pos = 0
        // Indexing by rowStride and pixelStride skips row padding and interleaving, so any plane
        // layout comes out tightly packed.
        for (row in 0 until h) for (col in 0 until w) out[pos++] = y.buffer().get(row * y.rowStride + col * y.pixelStride)
        // Chroma is subsampled 2x2, so only h/2 rows of w/2 samples are read, V before U as NV21
        // orders them.
        for (row in 0 until h / 2) for (col in 0 until w / 2) {
            out[pos++] = v.buffer().get(row * v.rowStride + col * v.pixelStride)
            out[pos++] = u.buffer().get(row * u.rowStride + col * u.pixelStride)
        }
        return out
    }
}
