/*
 * Bundles what a platform view needs at creation (context, messenger, view params and view id) in
 * final fields set once by the constructor.
 */
package app.platformview;

import android.content.Context;

import viewconfig.PlatformViewParams;
import videoplayer.PlatformViewMessenger;

public final class PlatformViewArgs {
    public final int viewId;
    public final Context context;
    public final PlatformViewParams params;
    public final PlatformViewMessenger messenger;

    /**
     * The parameter order differs from the field order: the view id is passed last.
     */
    public PlatformViewArgs(Context context, PlatformViewMessenger messenger, PlatformViewParams params, int viewId) {
        this.viewId = viewId;
        this.context = context;
        this.messenger = messenger;
        this.params = params;
    }
}
