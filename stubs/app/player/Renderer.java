// Stand-in for the alpha-video animation library's renderer (GL blend of the RGB and alpha halves). Rendering
// is a GPU not had here: the renderer reads the file's size and frame count from its metadata and ticks
// through the frames at the frame timer's interval, telling the player's callback as a real one would.
package app.player;

import android.media.MediaMetadataRetriever;

import app.gfx.loader.HandlerThreadHolder;

import com.google.android.gms.internal.auth.d0_2;

import java.io.File;
import java.io.IOException;

import timing.FrameTimer;

public class Renderer {
    public final PlayerController player;
    public volatile boolean running;
    public volatile boolean stopRequested;
    public volatile boolean releaseRequested;
    public int threadPriority;
    public final HandlerThreadHolder renderLooper = new HandlerThreadHolder();
    public final HandlerThreadHolder decodeLooper = new HandlerThreadHolder();
    public volatile PlayerConfig config;
    private FrameTimer timer;

    public Renderer(PlayerController player) {
        this.player = player;
    }

    public FrameTimer frameTimer() {
        if (timer == null) timer = (FrameTimer) Suppliers.FRAME_TIMER_FACTORY.invoke();
        return timer;
    }

    // The animation's config from its file: frame size, frame count, and the rate (fps if set, else the
    // file's own).
    public static PlayerConfig readConfig(d0_2 container, int fps) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(((File) container.a).getPath());
            int width = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int height = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int frames = number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
            int durationMs = number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (width <= 0 || height <= 0 || frames <= 0) return null;
            int rate = fps > 0 ? fps : (durationMs > 0 ? Math.max(1, Math.round(frames * 1000f / durationMs)) : 30);
            return new PlayerConfig(width, height, rate, frames);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static int number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    // Runs on the render thread: start, every frame, complete (per loop), stop.
    public void render(d0_2 container) {
        PlayerConfig c = config;
        CallbackForwarder callback = player.getCallback();
        if (callback != null) callback.onStart();
        boolean completed = true;
        for (int loop = 0; loop < Math.max(1, player.getLoopCount()) && completed; loop++) {
            for (int frame = 0; frame < c.getTotalFrames(); frame++) {
                if (stopRequested) {
                    completed = false;
                    break;
                }
                frameTimer().awaitNextFrame();
                if (callback != null) callback.onFrame(frame, c);
            }
        }
        running = false;
        player.setDecoding(false);
        if (callback != null) {
            if (completed) callback.onComplete();
            callback.onStop();
        }
        if (releaseRequested) release();
    }

    public void reportError(int errorType, String errorMsg) {
        CallbackForwarder callback = player.getCallback();
        if (callback != null) callback.onError(errorType, errorMsg);
    }

    public void release() {
        running = false;
        releaseRequested = false;
        renderLooper.quit();
        decodeLooper.quit();
    }
}
