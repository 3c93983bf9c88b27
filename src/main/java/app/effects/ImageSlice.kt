/*
 * Both methods hand this slice to PngDecoder and return what it returns.
 */
package app.effects

/** A decoded RGBA8 image: [width] × [height] pixels, 4 bytes each in [pixels]. */
class ImageSlice(val width: Int, val height: Int, val pixels: ByteArray) {
    fun premultiplyAlpha(): ImageSlice = PngDecoder.premultiplyAlpha(this)

    fun buildMipChain(): ArrayList<ImageSlice> = PngDecoder.buildMipChain(this)
}
