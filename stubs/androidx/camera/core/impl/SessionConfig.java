// Stands in for CameraX camera-core's SessionConfig and its ValidatingBuilder, which merges the configs of
// several use cases into one.
package androidx.camera.core.impl;

import android.util.Range;

public final class SessionConfig {
    private final CaptureConfig repeatingCaptureConfig;

    public SessionConfig(CaptureConfig repeatingCaptureConfig) {
        this.repeatingCaptureConfig = repeatingCaptureConfig;
    }

    public CaptureConfig getRepeatingCaptureConfig() {
        return repeatingCaptureConfig;
    }

    public static final class ValidatingBuilder {
        private Range<Integer> expectedFrameRateRange = CaptureConfig.FRAME_RATE_RANGE_UNSPECIFIED;

        /** The first specified fps range is kept; later different ones do not replace it. */
        public void add(SessionConfig config) {
            Range<Integer> range = config.getRepeatingCaptureConfig().getExpectedFrameRateRange();
            if (range.equals(CaptureConfig.FRAME_RATE_RANGE_UNSPECIFIED)) return;
            // CameraX marks the builder invalid when two specified ranges differ; this stub just
            // keeps the first.
            if (expectedFrameRateRange.equals(CaptureConfig.FRAME_RATE_RANGE_UNSPECIFIED)) {
                expectedFrameRateRange = range;
            }
        }

        public SessionConfig build() {
            return new SessionConfig(new CaptureConfig(expectedFrameRateRange));
        }
    }
}
