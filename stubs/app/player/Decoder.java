// Stand-in for the alpha-video animation library's audio decoder. Audio output is a device not had here:
// decoding takes the container on its own thread and is busy while it holds it.
package app.player;

import app.gfx.loader.GfxLoader;
import app.gfx.loader.HandlerThreadHolder;

import com.google.android.gms.internal.auth.d0_2;

public class Decoder {
    public final PlayerController player;
    public volatile boolean busy;
    public volatile boolean stopRequested;
    public volatile boolean releaseRequested;
    public int threadPriority;
    public final HandlerThreadHolder looper = new HandlerThreadHolder();
    public volatile d0_2 current;

    public Decoder(PlayerController player) {
        this.player = player;
    }

    public void decode(d0_2 container) {
        if (!GfxLoader.INSTANCE.ensureHandlerThread(looper, "anim_audio_thread")) return;
        looper.getHandler().post(() -> {
            // No audio is decoded: busy only brackets storing the container.
            busy = true;
            current = container;
            busy = false;
            if (releaseRequested) looper.quit();
        });
    }
}
