/*
 * Creates threads for executors, choosing a name and daemon status, or a delegate's static factory
 * method, by the kind fixed at construction.
 */
package app.effects;

import com.weldelix.gravix_cloud.music.MusicMixerEngine;
import com.weldelix.gravix_cloud.music.MusicMixerPlugin;
import com.weldelix.gravix_cloud.rtc.GxNoiseProcessor;
import com.weldelix.gravix_cloud.rtc.GxVoiceFx;

import java.util.concurrent.ThreadFactory;

import org.apache.tika.concurrent.SimpleThreadPoolExecutor;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // Kinds 0 and 1 give daemon threads, which do not keep the JVM running, while kinds 2 and
        // 3 give ordinary threads; 1 and 3 share a name and differ only in daemon status. Kinds 4
        // to 8 hand the runnable to another class, and any other kind, negatives included, gets a
        // non-daemon thread with the audio-track release name.
        switch (kind) {
            case 0: {
                Thread t = new Thread(r, "gravix-preset-loader");
                t.setDaemon(true);
                return t;
            }
            case 1: {
                Thread t = new Thread(r, "gravix-looks");
                t.setDaemon(true);
                return t;
            }
            case 2:
                return new Thread(r, "gravix-analysis");
            case 3:
                return new Thread(r, "gravix-looks");
            case 4:
                return MusicMixerEngine.createThread(r);
            case 5:
                return MusicMixerPlugin.createThread(r);
            case 6:
                return GxNoiseProcessor.createThread(r);
            case 7:
                return GxVoiceFx.createThread(r);
            case 8:
                return SimpleThreadPoolExecutor.b(r);
            default:
                return new Thread(r, "ExoPlayer:AudioTrackReleaseThread");
        }
    }
}
