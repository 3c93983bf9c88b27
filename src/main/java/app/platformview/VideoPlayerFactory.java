/*
 * Passes all constructor arguments to VideoPlayerFactoryBase and supplies a VideoSizeEventHandler
 * as its event handler.
 */
package app.platformview;

import player.PlayerHost;

import com.google.android.gms.internal.auth.J_2;

import videoplayer.EventChannelHandler;
import videoplayer.PlatformViewMessenger;
import videoplayer.VideoPlayerFactoryBase;

import io.flutter.view.TextureRegistry;

import media.MediaSourceConfig;

public final class VideoPlayerFactory extends VideoPlayerFactoryBase {
    public VideoPlayerFactory(J_2 data, MediaSourceConfig config, PlatformViewMessenger messenger, TextureRegistry.SurfaceProducer producer, PlatformViewArgs args) {
        super(data, config, messenger, producer, args);
    }

    @Override
    public final EventChannelHandler createEventHandler(PlayerHost player, TextureRegistry.SurfaceProducer producer) {
        return new VideoSizeEventHandler(player, this.events);
    }
}
