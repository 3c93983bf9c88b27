/*
 * Plain holders for image planes and a frame's size and format; close only sets isClosed, which
 * then stays true, so repeated calls change nothing.
 */
package app.camera

import java.nio.ByteBuffer

/** One plane of an image: its bytes and layout. */
class ImagePlane(private val buffer: ByteBuffer, val rowStride: Int, val pixelStride: Int) {
    fun buffer(): ByteBuffer = buffer
}

/** A camera frame (one plane for JPEG, three for YUV_420_888) that must be closed after use. */
class CameraImage(val width: Int, val height: Int, val format: Int, private val planes: Array<ImagePlane>) {
    var isClosed = false
        private set

    fun planes(): Array<ImagePlane> = planes

    fun close() {
        isClosed = true
    }
}
