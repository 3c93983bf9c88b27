/*
 * Ties a SurfaceHolder's lifecycle to the player. When the surface is created, a valid surface is
 * handed to the engine. When it is destroyed, the engine's video output is cleared, but only if
 * the engine still owns that surface. The field is typed PlayerHost, but both callbacks that use
 * it cast it to PlaybackEngine, so it must be one.
 */
package app.platformview;

import player.PlaybackEngine;
import player.PlayerHost;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class PlayerSurfaceCallback implements SurfaceHolder.Callback {
    public final PlayerHost player;

    public PlayerSurfaceCallback(PlayerHost player) {
        this.player = player;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        final Surface surface = holder.getSurface();
        if (surface.isValid()) {
            ((PlaybackEngine) player).setVideoSurface(surface);
        }
        // The check is an exact match, so only API level 28 runs this step. It is skipped while an
        // ad is playing, and it keeps the current media item index.
        if (Build.VERSION.SDK_INT == 28) {
            // API 28：重新定位到当前位置，位置为 0 时改用 1
            PlaybackEngine engine = (PlaybackEngine) player;
            if (!engine.isPlayingAd()) {
                long pos = engine.getCurrentPosition();
                if (pos == 0)
                    pos = 1;
                engine.seekTo(pos, engine.getCurrentMediaItemIndex(), false);
            }
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        final Surface surface = holder.getSurface();
        PlaybackEngine engine = (PlaybackEngine) player;
        engine.verifyApplicationThread();
        // The reference comparison leaves alone any surface the engine has already replaced, so a
        // newer output is not cleared. After clearing, the size is reported as 0 by 0.
        if (surface != null && surface == engine.ownedSurface) {
            engine.verifyApplicationThread();
            engine.setVideoOutput(null);
            engine.notifySurfaceSizeChanged(0, 0);
        }
    }
}
