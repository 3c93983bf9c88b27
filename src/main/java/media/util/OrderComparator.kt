/*
 * Sorts muxer tracks by MIME category, then by id, for their order in the container.
 */
package media.util

import media.container.TrackEntry

/** Track order in the container: video before audio before others, then by id (kind 7). */
class OrderComparator(val kind: Int) : Comparator<TrackEntry> {
    override fun compare(a: TrackEntry, b: TrackEntry): Int {
        val ra = rank(a)
        val rb = rank(b)
        // For example, video id 3 against audio id 1 gives ranks 0 and 1, so the result is -1 and
        // video comes first. Equal ranks fall back to id order.
        return if (ra != rb) ra - rb else a.id - b.id
    }

    private fun rank(t: TrackEntry): Int {
        // A format without a MIME key ranks with the others, last.
        val mime = t.format.getString(android.media.MediaFormat.KEY_MIME) ?: return 2
        return when {
            mime.startsWith("video/") -> 0
            mime.startsWith("audio/") -> 1
            else -> 2
        }
    }
}
