/*
 * Models an output's muxer state. MuxerHolder.muxer is null until a Muxer is open. Each Muxer owns
 * one Writer, which collects metadata entries, hands out track ids from nextTrackId and records
 * the tracks it added. A TrackGroup keeps its own track list and a flag for sample copying, which
 * starts as on.
 */
package media.output

import media.container.TrackEntry
import media.metadata.PacketInfo

/** The muxer an output writes through, once it is open. */
class MuxerHolder {
    /**
     * Null until a muxer is opened.
     */
    var muxer: Muxer? = null

    /** An open muxer: its writer and whether it has been closed. */
    class Muxer(val writer: Writer) {
        /**
         * A volatile field, so a close seen on one thread is visible on others without locking.
         */
        @Volatile var closed = false
    }

    /** Container writer state: metadata entries, the track group and the track ids handed out. */
    class Writer {
        val metadata = ArrayList<PacketInfo>()
        val trackGroup = TrackGroup()
        /**
         * Ids start at 0.
         */
        var nextTrackId = 0
        val addedTracks = ArrayList<TrackEntry>()

        fun addMetadataEntry(entry: PacketInfo) {
            // Entries stay in add order, and duplicates are kept.
            metadata.add(entry)
        }
    }

    class TrackGroup {
        val tracks = ArrayList<TrackEntry>()
        var sampleCopyEnabled = true
    }
}
