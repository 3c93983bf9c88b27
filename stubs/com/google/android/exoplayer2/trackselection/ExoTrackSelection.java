// Stand-in for ExoPlayer's ExoTrackSelection: a choice among a group's tracks.
package com.google.android.exoplayer2.trackselection;

public interface ExoTrackSelection {
    int getSelectedIndex();

    final class Definition {
        public final int[] tracks;

        /**
         * Takes no TrackGroup, unlike ExoPlayer's Definition.
         */
        public Definition(int... tracks) {
            this.tracks = tracks;
        }
    }
}
