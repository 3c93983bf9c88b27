/*
 * Plain holders around the HLS playlist tracker; Playlists keeps one entry per playlist Uri in a
 * HashMap, so a second put for the same Uri replaces the first.
 */
package app.hls

import android.net.Uri
import androidx.media3.exoplayer.hls.playlist.a_2
import app.tasks.Holder

/** Owner of the HLS playlist tracker; [trackerHolder] holds the current [PlaylistBundle]. */
class HlsPlaylistHolder(val trackerHolder: Holder)

/** A reload request for one media playlist. */
class HlsPlaylistRequest(val uri: Uri)

/** The tracker's playlists, each keyed by its URL. */
class PlaylistBundle(val playlists: Playlists)

class Playlists {
    val byUri = HashMap<Uri, a_2>()
}
