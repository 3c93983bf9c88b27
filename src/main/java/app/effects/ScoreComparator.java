package app.effects;

import java.util.Comparator;

public final class ScoreComparator implements Comparator<CacheEntryInfo> {
    @Override
    public final int compare(CacheEntryInfo a, CacheEntryInfo b) {
        // Order follows Double.compare on score; swap the arguments to reverse it.
        return Double.compare(a.score, b.score);
    }
}
