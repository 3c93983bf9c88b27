// Stand-in for media3's DefaultHlsPlaylistTracker.MediaPlaylistBundle (R8 name a_2): one media playlist and its reloads.
package androidx.media3.exoplayer.hls.playlist;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    // True while a load is in progress.
    public boolean i;
    // URLs loaded so far, oldest first.
    public final List<Uri> loads = new ArrayList<>();
    public final Uri playlistUrl;

    public a_2(Uri playlistUrl) {
        this.playlistUrl = playlistUrl;
    }

    // Reload the playlist; a forced reload starts even while one is loading.
    public void d(boolean force) {
        if (i && !force) return;
        e(playlistUrl);
    }

    // Load the playlist from url.
    public void e(Uri url) {
        i = true;
        loads.add(url);
    }
}
