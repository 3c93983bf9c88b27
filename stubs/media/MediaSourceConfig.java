// Stand-in for the video_player plugin's video asset: where the video is read from.
package media;

public final class MediaSourceConfig {
    public final String uri;

    public MediaSourceConfig(String uri) {
        this.uri = uri;
    }
}
