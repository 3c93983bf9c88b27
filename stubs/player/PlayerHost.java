// Stand-in for ExoPlayer's player interface as the video_player plugin holds it: listeners hear state changes.
package player;

public interface PlayerHost {
    int STATE_IDLE = 1;
    int STATE_READY = 3;

    interface Listener {
        void onPlaybackStateChanged(int state);
    }

    void addListener(Listener listener);
}
