// Stand-in for ExoPlayer's mp4 Track: a track's id, type and timing.
package com.google.android.exoplayer2.extractor.mp4;

public final class Track {
    public final int id;
    public final int type;
    public final long timescale;
    public final long durationUs;

    /**
     * ExoPlayer's Track also needs a format, edit list and encryption boxes.
     */
    public Track(int id, int type, long timescale, long durationUs) {
        this.id = id;
        this.type = type;
        this.timescale = timescale;
        this.durationUs = durationUs;
    }
}
