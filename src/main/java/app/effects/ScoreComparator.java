package app.effects;

import java.util.Comparator;
import compare.DoubleCompare;

public final class ScoreComparator implements Comparator<CacheEntryInfo> {
    @Override
    public final int compare(CacheEntryInfo a, CacheEntryInfo b) {
        // Order follows DoubleCompare on score; swap the arguments to reverse it.
        return DoubleCompare.compare(a.score, b.score);
    }
}
