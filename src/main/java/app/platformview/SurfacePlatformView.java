/*
 * A Flutter PlatformView that works in one of two modes, chosen by kind. Kind 0 builds a
 * PlayerSurfaceView here and wires it to the player through a PlayerSurfaceCallback. Kind 1 wraps
 * a View passed in by the caller. getView returns the wrapped view, and dispose releases the
 * surface only in kind 0.
 */
package app.platformview;

import player.PlayerHost;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

public final class SurfacePlatformView implements PlatformView {

    public final Object view;

    /**
     * Set only by the constructors, as 0 or 1. Any value other than 0 would fall to the default
     * branches.
     */
    public final int kind;

    public SurfacePlatformView(View view) {
        this.kind = 1;
        this.view = view;
    }

    public SurfacePlatformView(Context context, PlayerHost player) {
        this.kind = 0;
        this.view = new PlayerSurfaceView(context, player);
        ((SurfaceView) view).getHolder().addCallback(new PlayerSurfaceCallback(player));
    }

    @Override
    public View getView() {
        switch (this.kind) {
            case 0:
                return (PlayerSurfaceView) this.view;
            default:
                return (View) this.view;
        }
    }

    @Override
    public void dispose() {
        switch (this.kind) {
            case 0:
                Surface surface = ((PlayerSurfaceView) this.view).getHolder().getSurface();
                // Only the surface of the view built here is released; a supplied view is left
                // untouched.
                surface.release();
                break;
            default:
                break;
        }
    }
}
