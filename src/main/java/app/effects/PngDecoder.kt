/*
 * Decodes PNG bytes into an ImageSlice of tightly packed RGBA bytes, and provides helpers that
 * work on such slices: building a box-filtered mip chain, cutting a sprite sheet into grid frames,
 * and premultiplying alpha. decode validates the signature, walks the chunk list, checks IHDR, and
 * concatenates the IDAT payloads. It then inflates them into filtered scanlines and undoes each
 * row's filter directly into the output, so each row's prediction reads rows that are already
 * unfiltered. Every helper assumes 4 bytes per pixel in row-major order with no row padding.
 */
package app.effects

import com.gravix.effects.GfxException
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.zip.Inflater

object PngDecoder {
    @JvmField
    val pngSignature = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0d, 0x0a, 0x1a, 0x0a
    )

    @JvmStatic
    fun decode(png: ByteArray, maxSize: Int): ImageSlice {
        for (b in 0 until 8) {
            if (png[b] != pngSignature.get(b)) {
                throw GfxException("E_STICKER", "not a PNG")
            }
        }
        var offset = 8
        var width = 0
        var height = 0
        val out = ByteArrayOutputStream()
        // Each chunk is a 4-byte big-endian length, a 4-byte tag, the data, and a 4-byte CRC, so a
        // chunk spans length + 12 bytes. The CRC is not checked. The loop stops at IEND or when
        // fewer than 8 bytes remain.
        while (offset + 8 <= png.size) {
            var length = readInt(png, offset)
            var tag = String(png, offset + 4, 4, Charsets.US_ASCII)
            if (length < 0 || offset + 12 + length > png.size) {
                throw GfxException("E_STICKER", "truncated PNG chunk")
            }
            when (tag) {
                "IHDR" -> {
                    width = readInt(png, offset + 8)
                    height = readInt(png, offset + 12)
                    // The IHDR data starts at offset + 8, so these bytes are bit depth (data byte
                    // 8), colour type (byte 9, where 6 means RGBA) and interlace method (byte 12).
                    if (png[offset + 16] != 8.toByte() || png[offset + 17] != 6.toByte() || png[offset + 20] != 0.toByte()) {
                        throw GfxException("E_STICKER", "PNG must be 8-bit RGBA, non-interlaced")
                    }
                    if (width <= 0 || height <= 0 || width > maxSize || height > maxSize) {
                        throw GfxException("E_STICKER", "bad PNG size ${width}x$height")
                    }
                }
                "IDAT" -> out.write(png, offset + 8, length)
                "IEND" -> break
            }
            offset += length + 12
        }
        // Each scanline in the inflated data starts with one filter-type byte. For example, width
        // 10 gives stride 40 and rowLen 41. If no IHDR chunk was seen, width and height stay 0 and
        // an empty 0x0 image is returned.
        val stride = width * 4
        val rowLen = stride + 1
        val raw = ByteArray(rowLen * height)
        val inf = Inflater()
        try {
            inf.setInput(out.toByteArray())
            var off = 0
            while (off < raw.size && !inf.finished()) {
                val n = inf.inflate(raw, off, raw.size - off)
                // The loop stops when a call makes no progress because the compressed input is
                // used up or a dictionary is required. Any shortfall left in raw is then reported
                // as truncated data. Extra inflated bytes beyond raw's size are never read.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break
                off += n
            }
            if (off < raw.size) throw GfxException("E_STICKER", "truncated PNG data")
        } finally {
            inf.end()
        }
        val rgba = ByteArray(stride * height)
        for (y in 0 until height) {
            val s = y * rowLen
            val filter = raw[s].toInt() and 255
            val rowStart = s + 1
            val dst = y * stride
            for (index in 0 until stride) {
                var x = raw[rowStart + index].toInt() and 255
                // a is the same channel of the pixel to the left (4 bytes back), b is the pixel
                // above, and c is the upper-left pixel. All three are read from the
                // already-unfiltered rgba buffer and count as 0 outside the image.
                val valA = if (index >= 4) rgba[dst + index - 4].toInt() and 255 else 0
                val valB = if (y > 0) rgba[dst - stride + index].toInt() and 255 else 0
                val valC = if (index >= 4 && y > 0) rgba[dst - stride + index - 4].toInt() and 255 else 0
                x = when (filter) {
                    0 -> x
                    1 -> x + valA
                    2 -> x + valB
                    3 -> x + ((valA + valB) shr 1)
                    4 -> {
                        // Paeth predictor
                        val p = valA + valB - valC
                        var pa = p - valA
                        if (pa < 0) {
                            pa = -pa
                        }
                        var pb = p - valB

                        if (pb < 0) pb = -pb
                        var pc = p - valC
                        if (pc < 0) pc = -pc
                        // Paeth picks whichever neighbour is closest to p = a + b - c, preferring
                        // a, then b, then c on ties. Example: a=10, b=20, c=15 gives p=15, pa=5,
                        // pb=5, pc=0, so c is chosen.
                        x + if (pa <= pb && pa <= pc) valA else if (pb > pc) valC else valB
                    }
                    else -> throw GfxException("E_STICKER", "bad PNG filter $filter")
                }
                // Masking reduces the sum modulo 256; for example, 200 + 100 stores 44.
                rgba[dst + index] = (x and 255).toByte()
            }
        }
        return ImageSlice(width, height, rgba)
    }

    @JvmStatic
    fun buildMipChain(base: ImageSlice): ArrayList<ImageSlice> {
        val list = arrayListOf(base)
        var src = base
        // Halves each dimension, clamped at 1, until the image is 1x1, with the base image first
        // in the list. For example, 5x3 produces 2x1 and then 1x1.
        while (src.width > 1 || src.height > 1) {
            val w = src.width shr 1
            val width = if (w >= 1) w else 1
            val height = src.height.shr(1).coerceAtLeast(1)
            val pixels = ByteArray(width * height * 4)
            val data = src.pixels
            for (y in 0 until height) {
                // Clamping repeats the last row or column when the source has an odd size or a
                // dimension of 1, so a 1-pixel-high source averages row 0 with itself.
                val s0 = (y * 2).coerceAtMost(src.height - 1)
                val s1 = (y * 2 + 1).coerceAtMost(src.height - 1)
                for (x in 0 until width) {
                    val x0 = (x * 2).coerceAtMost(src.width - 1)
                    val x1 = (x * 2 + 1).coerceAtMost(src.width - 1)
                    val i00 = (s0 * src.width + x0) * 4
                    val i01 = (s0 * src.width + x1) * 4
                    val i10 = (s1 * src.width + x0) * 4
                    val i11 = (s1 * src.width + x1) * 4
                    val dst = (y * width + x) * 4
                    for (channel in 0 until 4) {
                        val a00 = data.get(i00 + channel).toInt() and 255
                        val a01 = data.get(i01 + channel).toInt() and 255
                        val a10 = data.get(i10 + channel).toInt() and 255
                        val a11 = data.get(i11 + channel).toInt() and 255
                        // Adding 2 before shifting by 2 rounds the four-sample mean to the nearest
                        // integer; for example, 1, 2, 2, 2 gives (7 + 2) >> 2 = 2.
                        pixels.set(dst + channel, ((a00 + a01 + a10 + a11 + 2) shr 2).toByte())
                    }
                }
            }
            val mip = ImageSlice(width, height, pixels)
            list.add(mip)
            src = mip
        }
        return list
    }

    @JvmStatic
    fun splitSheet(image: ImageSlice, sheet: ContourParams): ArrayList<ImageSlice> {
        // Frame size uses integer division, so leftover pixels at the right and bottom edges are
        // dropped. Frames are numbered row-major; for example, with 3 columns, frame 4 is at
        // column 1, row 1.
        val w = image.width / sheet.columns
        val h = image.height / sheet.rows
        val out = ArrayList<ImageSlice>(sheet.count)
        for (frame in 0 until sheet.count) {
            val col = frame % sheet.columns
            val row = frame / sheet.columns
            val pixels = ByteArray(w * h * 4)
            for (y in 0 until h) {
                val src = ((row * h + y) * image.width + col * w) * 4
                // A frame's rows are not contiguous in the sheet, so each frame is copied one row
                // of w * 4 bytes at a time.
                System.arraycopy(image.pixels, src, pixels, y * w * 4, w * 4)
            }
            out.add(ImageSlice(w, h, pixels))
        }
        return out
    }

    @JvmStatic
    fun premultiplyAlpha(image: ImageSlice): ImageSlice {
        val pixels = ByteArray(image.pixels.size)
        for (off in image.pixels.indices step 4) {
            val alpha = image.pixels[off + 3].toInt() and 255
            for (i in 0 until 3) {
                // Computes c * a / 255 rounded to nearest; for example, c=200 and a=128 gives
                // (25600 + 127) / 255 = 100. The result goes into a new slice, so the input pixels
                // are left unchanged.
                pixels[off + i] = (((image.pixels[off + i].toInt() and 255) * alpha + 127) / 255).toByte()
            }
            pixels[off + 3] = alpha.toByte()
        }
        return ImageSlice(image.width, image.height, pixels)
    }

    @JvmStatic
    fun readInt(data: ByteArray, offset: Int): Int {
        val b0 = data.get(offset).toInt() and 255
        val b1 = data.get(offset + 1).toInt() and 255
        val b2 = data.get(offset + 2).toInt() and 255
        val b3 = data.get(offset + 3).toInt() and 255
        // Reads a big-endian value, so bytes 00 00 01 00 give 256. A top byte of 0x80 or higher
        // gives a negative Int, which decode rejects as a chunk length.
        return (b0 shl 24) or (b1 shl 16) or (b2 shl 8) or b3
    }
}
