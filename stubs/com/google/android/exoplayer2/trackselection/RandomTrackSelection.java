// Stand-in for ExoPlayer's RandomTrackSelection: picks one of the definition's tracks at random. Static
// Factory.a() is the library's synthetic accessor that makes one with the factory's Random.
package com.google.android.exoplayer2.trackselection;

import java.util.Random;

public final class RandomTrackSelection implements ExoTrackSelection {
    private final int[] tracks;
    private final int selectedIndex;

    RandomTrackSelection(int[] tracks, Random random) {
        this.tracks = tracks;
        // Fixed once here; ExoPlayer's selection picks again among non-excluded tracks on each
        // update.
        this.selectedIndex = random.nextInt(tracks.length);
    }

    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    public static final class Factory {
        private final Random random;

        public Factory(int seed) {
            random = new Random(seed);
        }

        public static RandomTrackSelection a(Factory factory, ExoTrackSelection.Definition definition) {
            return new RandomTrackSelection(definition.tracks, factory.random);
        }
    }
}
