// Stand-in for ExoPlayerImpl (internals public, as the video platform view calls them). Decoding is a device
// not had here: preparing reads the video's format and duration from its metadata; the engine keeps the
// surface it renders to, the position and the media item, and tells its listeners when it is ready.
package player;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import media.MediaSourceConfig;
import media.VideoFormat;

public class PlaybackEngine implements PlayerHost {
    private final Looper applicationLooper = Looper.myLooper();
    private final MediaSourceConfig source;
    private final List<Listener> listeners = new ArrayList<>();
    private long positionMs;
    private long durationMs = -9223372036854775807L;
    private int mediaItemIndex;

    public VideoFormat videoFormat;
    // The surface the engine renders to, whoever made it.
    public Surface ownedSurface;
    public Object videoOutput;
    public int surfaceWidth;
    public int surfaceHeight;

    public PlaybackEngine(MediaSourceConfig source) {
        this.source = source;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare() {
        verifyApplicationThread();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Reads the metadata synchronously and decodes nothing; a key the file lacks gives 0.
            retriever.setDataSource(source.uri);
            videoFormat = new VideoFormat(
                    number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 1.0F);
            durationMs = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
        // Listeners hear READY at once, on the calling thread; ExoPlayerImpl prepares
        // asynchronously and reports buffering before ready.
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlaybackStateChanged(STATE_READY);
    }

    private static int number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void verifyApplicationThread() {
        if (Looper.myLooper() != applicationLooper) {
            throw new IllegalStateException("Player is accessed on the wrong thread.");
        }
    }

    public void setVideoSurface(Surface surface) {
        verifyApplicationThread();
        setVideoOutput(surface);
        int size = surface == null ? 0 : -1;
        notifySurfaceSizeChanged(size, size);
    }

    public void setVideoOutput(Object output) {
        videoOutput = output;
        ownedSurface = output instanceof Surface ? (Surface) output : null;
    }

    public void notifySurfaceSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    // This engine plays no ad breaks.
    public boolean isPlayingAd() {
        return false;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public int getCurrentMediaItemIndex() {
        return mediaItemIndex;
    }

    public long getDuration() {
        return durationMs;
    }

    // The library's internal seek: position first, then the media item.
    public void seekTo(long positionMs, int mediaItemIndex, boolean isRepeatingCurrentItem) {
        verifyApplicationThread();
        // Only stores the values; ExoPlayerImpl also seeks playback and notifies its listeners.
        this.positionMs = positionMs;
        this.mediaItemIndex = mediaItemIndex;
    }
}
