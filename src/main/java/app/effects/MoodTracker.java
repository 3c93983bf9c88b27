/*
 * Picks a stable state from four scored states and a "none" state, with hysteresis. Each update
 * finds the best clearly high score and keeps the current state while that state stays close to
 * the best. It switches only after one challenger has won for long enough and the current state
 * has lasted holdMs. The fields carry this timing between calls, so one tracker must serve a
 * single score stream.
 */
package app.effects;

public final class MoodTracker {
    public int current;
    public int candidate;
    public double currentMs;
    public double candidateMs;
    public double holdMs;
    public double switchMarginPct;

    public MoodTracker() {
        current = -1;
        candidate = -1;
        holdMs = 600.0;
        switchMarginPct = 0.15;
    }

    /**
     * scores needs at least four entries, and dt must use the same unit as holdMs. A null array
     * resets the tracker to the unset state -1, and the next non-null call starts in state 4.
     */
    public final void update(double[] scores, double dt) {
        if (scores == null) {
            current = -1;
            currentMs = 0.0;
            candidate = -1;
            candidateMs = 0.0;
            return;
        } else if (current < 0) {
            // index 4 stands for "none": only indices 0..3 are scored
            current = 4;
            currentMs = 0.0;
            candidate = -1;
            candidateMs = 0.0;
        }
        double bestScore = -1.0;
        int best = 4;
        // Only scores of at least 1.0 qualify. Ties keep the lower index, and if nothing
        // qualifies, best stays 4.
        for (int idx = 0; idx < 4; idx++) {
            double score = scores[idx];
            if (score >= 1.0 && score > bestScore) {
                best = idx;
                bestScore = score;
            }
        }
        int cur = current;
        // A current state scoring at least 0.7 is kept unless the winner beats it by the margin.
        // For example, with current 0 at 0.9 and best 1 at 1.0, 1.0 < 1.15 × 0.9 = 1.035, so state
        // 0 stays.
        if (cur != 4) {
            double s_cur = scores[cur];
            if (s_cur >= 0.7) {
                if (best == 4 || (scores[best] < (1 + switchMarginPct) * s_cur)) {
                    best = cur;
                }
            }
        }
        // Time in the current state grows on every update, including one that ends up switching.
        currentMs += dt;
        if (best == cur) {
            candidate = -1;
            candidateMs = 0.0;
            return;
        } else if (best == candidate) {
            candidateMs += dt;
        } else {
            candidate = best;
            candidateMs = dt;
        }
        // Leaving state 2 needs the challenger to last at least 1000, or holdMs if that is larger.
        double threshold = cur == 2 ? Math.max(holdMs, 1000.0) : holdMs;
        // Both conditions must hold, and a NaN count meets neither. For example, with holdMs 600
        // and dt 100, a challenger switches on its sixth update in a row, provided the current
        // state has also lasted 600.
        if (!(candidateMs >= threshold) || !(currentMs >= holdMs)) return;
        current = best;
        currentMs = 0.0;
        candidate = -1;
        candidateMs = 0.0;
    }
}
