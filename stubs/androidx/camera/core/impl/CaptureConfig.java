// Stands in for CameraX camera-core's CaptureConfig: the settings of a capture request (here its fps range).
package androidx.camera.core.impl;

import android.util.Range;

public final class CaptureConfig {
    public static final Range<Integer> FRAME_RATE_RANGE_UNSPECIFIED = new Range<>(0, 0);

    private final Range<Integer> expectedFrameRateRange;

    public CaptureConfig(Range<Integer> expectedFrameRateRange) {
        this.expectedFrameRateRange = expectedFrameRateRange;
    }

    public Range<Integer> getExpectedFrameRateRange() {
        return expectedFrameRateRange;
    }
}
