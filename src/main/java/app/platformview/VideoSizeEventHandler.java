/*
 * Works out the displayed video size from the engine's current video format and queues a size
 * event that also carries the duration and the rotation. First the width is scaled by the pixel
 * ratio, then width and height are swapped for two rotation codes. It checks that it runs on the
 * engine's application thread.
 */
package app.platformview;

import player.PlaybackEngine;
import player.PlayerHost;

import com.google.android.gms.internal.auth.J_2;
import com.google.android.gms.internal.firebase_auth_api.h_2;
import com.google.android.gms.internal.firebase_auth_api.vb;

import videoplayer.EventChannelHandler;
import videoplayer.VideoSizeEvent;

import java.util.ArrayList;
import java.util.Objects;

import media.VideoFormat;

public final class VideoSizeEventHandler extends EventChannelHandler {
    public VideoSizeEventHandler(PlayerHost player, J_2 data) {
        super(player, data);
    }

    @Override
    public final void publishVideoSize(){
        PlaybackEngine player = (PlaybackEngine) this.player;
        player.verifyApplicationThread();
        // Throws NullPointerException if the engine has no video format yet, so this must only be
        // called after a format is known.
        Objects.requireNonNull(player.videoFormat);
        VideoFormat vf = player.videoFormat;
        int rotationDegrees = vb.a(vf.rotationDegrees);
        int width = vf.width;
        int height = vf.height;
        // For example, width 640 with ratio 1.5 becomes 960. A ratio of 1, a ratio of 0 or less,
        // or a width of 0 leaves the width unchanged. Math.max keeps the result at least 1: width
        // 1 with ratio 0.3 rounds to 0, which becomes 1.
        if (width > 0 && vf.pixelWidthHeightRatio > 0.0F && vf.pixelWidthHeightRatio != 1.0F) {
            width = Math.max(1, Math.round(width * vf.pixelWidthHeightRatio));
        }

        // For codes 2 and 4, a 960 by 480 size is reported as 480 by 960, and the rotation is
        // reset to vb.a(0), so the event does not rotate it again.
        if (rotationDegrees == 2 || rotationDegrees == 4) {
            rotationDegrees = vb.a(0);
            int temp = width;
            width = height;
            height = temp;
        }

        VideoSizeEvent event = new VideoSizeEvent(player.getDuration(), width, height, vb.d(rotationDegrees));
        h_2 queue = this.events.b;
        ((ArrayList)queue.c).add(event);
        queue.i();
    }
}
