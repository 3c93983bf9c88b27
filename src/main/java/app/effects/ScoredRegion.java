/*
 * An immutable record of a labelled region's score, confidence, weight array and enabled flag,
 * with one getter per field.
 */
package app.effects;

public final class ScoredRegion {
    public final double[] weights;
    public final double confidence;
    public final double score;
    public final String label;
    public final boolean enabled;

    /**
     * Arguments run label, score, confidence, weights, enabled. Score and confidence are both
     * doubles, so swapping them still compiles.
     */
    public ScoredRegion(String label, double score, double confidence, double[] weights, boolean enabled) {
        this.label = label;
        this.score = score;
        this.confidence = confidence;
        this.weights = weights;
        this.enabled = enabled;
    }

    /**
     * Returns the stored array, not a copy.
     */
    public final double[] getWeights() { return weights; }

    public final double getConfidence() { return confidence; }

    public final double getScore() { return score; }

    public final String getLabel() { return label; }

    public final boolean isEnabled() { return enabled; }
}
