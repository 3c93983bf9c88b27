// Stand-in for ExoPlayer's FragmentedMp4Extractor: only its track hook is used here (public here, protected
// in the library); by default a track is kept as it is.
package com.google.android.exoplayer2.extractor.mp4;

public class FragmentedMp4Extractor {
    public Track modifyTrack(Track track) {
        return track;
    }
}
