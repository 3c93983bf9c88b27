// Stand-in for the video_player plugin's platform-view VideoPlayer: makes the engine for the asset, hangs the
// subclass's event handler on it and prepares it.
package videoplayer;

import com.google.android.gms.internal.auth.J_2;

import app.platformview.PlatformViewArgs;

import io.flutter.view.TextureRegistry;

import media.MediaSourceConfig;
import player.PlaybackEngine;
import player.PlayerHost;

public abstract class VideoPlayerFactoryBase {
    public final J_2 events;
    public final PlaybackEngine player;

    public VideoPlayerFactoryBase(J_2 events, MediaSourceConfig config, PlatformViewMessenger messenger,
                                  TextureRegistry.SurfaceProducer producer, PlatformViewArgs args) {
        this.events = events;
        player = new PlaybackEngine(config);
        player.addListener(createEventHandler(player, producer));
        player.prepare();
    }

    public abstract EventChannelHandler createEventHandler(PlayerHost player, TextureRegistry.SurfaceProducer producer);
}
