/*
 * A SurfaceView that hands its surface to the player again each time it becomes visible. This adds
 * to the holder callback, which attaches the surface when it is created. The player must be a
 * PlaybackEngine because of the cast.
 */
package app.platformview;

import player.PlaybackEngine;
import player.PlayerHost;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

public final class PlayerSurfaceView extends SurfaceView {
    public final PlayerHost player;

    public PlayerSurfaceView(Context context, PlayerHost player) {
        super(context);
        this.player = player;
    }

    /**
     * 变为可见时，取得当前有效的 Surface，
     * 然後再赋值给 Player 组件。
     * @param changedView - 可见性发生改变的组件（本身或上层组件）
     * @param visibility - 变化状态：View.GONE, View.VISIBLE, View.INVISIBLE
     */
    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown() also requires every ancestor to be visible, so a VISIBLE view under a hidden
        // parent does not attach. A surface that is not yet valid is left to the holder callback.
        if (visibility == View.VISIBLE && isShown()) {
            Surface surface = getHolder().getSurface();
            if (surface.isValid()) {
                ((PlaybackEngine) player).setVideoSurface(surface);
            }
        }
    }
}
