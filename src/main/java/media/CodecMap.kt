/*
 * Holds the codec tables of all slots, keyed by slot number.
 */
package media

/** Track slot -> (MIME type -> track type), slots in the order they were filled. */
class CodecMap {
    val groups: MutableMap<Int, LinkedHashMap<String, Int>> = LinkedHashMap()
}
