/*
 * Writes MIME-to-track-type entries into the table of one slot.
 */
package media

/** Fills one track slot of a codec table. */
class CodecAdder(val slot: Int, private val mimeTypes: LinkedHashMap<String, Int>) {
    fun add(mimes: List<String>, trackType: Int) {
        // A repeated MIME type keeps its first position in the map but takes the newer track type.
        for (mime in mimes) mimeTypes[mime] = trackType
    }
}
