// Stand-in for ExoPlayer's VideoFrameReleaseHelper: keeps the display's vsync timing for frame release.
// DisplayHelper.Listener is private in the library; static a() is its synthetic refresh-rate accessor.
package com.google.android.exoplayer2.video;

import android.view.Display;

public final class VideoFrameReleaseHelper {
    public static final long UNSET = -9223372036854775807L;

    private long vsyncDurationNs = UNSET;

    public long getVsyncDurationNs() {
        return vsyncDurationNs;
    }

    public static void a(VideoFrameReleaseHelper helper, Display defaultDisplay) {
        if (defaultDisplay != null) {
            // ExoPlayer also derives a vsync offset from this duration; this keeps the duration
            // only.
            helper.vsyncDurationNs = (long) (1_000_000_000L / (double) defaultDisplay.getRefreshRate());
        } else {
            helper.vsyncDurationNs = UNSET;
        }
    }

    public static final class DisplayHelper {
        public interface Listener {
            void onDefaultDisplayChanged(Display defaultDisplay);
        }
    }
}
