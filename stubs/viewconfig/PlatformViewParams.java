// Stand-in for the video_player plugin's platform-view creation params: which player the view shows.
package viewconfig;

public final class PlatformViewParams {
    public final long playerId;

    public PlatformViewParams(long playerId) {
        this.playerId = playerId;
    }
}
