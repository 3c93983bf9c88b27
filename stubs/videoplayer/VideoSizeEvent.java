// Stand-in for the video_player plugin's "initialized" event: duration and the size to show the video at.
// It is the event map itself, so the event channel's standard codec carries it.
package videoplayer;

import java.util.HashMap;

public final class VideoSizeEvent extends HashMap<String, Object> {
    public VideoSizeEvent(long duration, int width, int height, int rotationDegrees) {
        put("event", "initialized");
        put("duration", duration);
        put("width", width);
        put("height", height);
        put("rotationCorrection", rotationDegrees);
    }
}
