package media.container

import android.media.MediaFormat

/** A muxer track: its id, format and whether its samples are copied before writing. */
class TrackEntry(val id: Int, val format: MediaFormat, val sampleCopy: Boolean)
