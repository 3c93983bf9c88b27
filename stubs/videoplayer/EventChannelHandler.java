// Stand-in for the video_player plugin's player event listener: once the player is ready it publishes the
// video size to Dart through the events holder.
package videoplayer;

import com.google.android.gms.internal.auth.J_2;

import player.PlayerHost;

public abstract class EventChannelHandler implements PlayerHost.Listener {
    public final PlayerHost player;
    public final J_2 events;
    private boolean initialized;

    public EventChannelHandler(PlayerHost player, J_2 events) {
        this.player = player;
        this.events = events;
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Only the ready state is handled; the plugin's listener also reports buffering and
        // completion.
        if (state == PlayerHost.STATE_READY && !initialized) {
            initialized = true;
            publishVideoSize();
        }
    }

    public abstract void publishVideoSize();
}
