// Stand-in for ExoPlayer's BinarySearchSeeker: only its time-to-target converter is used here (public here,
// protected in the library).
package com.google.android.exoplayer2.extractor;

public class BinarySearchSeeker {
    public interface SeekTimestampConverter {
        long timeUsToTargetTime(long timeUs);
    }
}
