// Stand-in for a media3 extractor (renamed) made with its mode and extractor flags.
package track;

import extractor.Extractor;

public final class TrackExtractor implements Extractor {
    public final int mode;
    public final int flags;

    public TrackExtractor(int mode, int flags) {
        this.mode = mode;
        this.flags = flags;
    }
}
