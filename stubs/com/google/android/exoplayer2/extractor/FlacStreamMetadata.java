// Stand-in for ExoPlayer's FlacStreamMetadata: the stream facts a FLAC seek needs.
package com.google.android.exoplayer2.extractor;

public class FlacStreamMetadata {
    public final int sampleRate;
    public final long totalSamples;

    /**
     * Takes only rate and sample count; ExoPlayer's needs the full stream info.
     */
    public FlacStreamMetadata(int sampleRate, long totalSamples) {
        this.sampleRate = sampleRate;
        this.totalSamples = totalSamples;
    }

    // The sample at timeUs, clamped to the stream.
    public long getSampleNumber(long timeUs) {
        long sample = timeUs * sampleRate / 1_000_000L;
        return Math.max(0L, Math.min(sample, totalSamples - 1));
    }
}
