package app.effects;

public final class SmoothingParams {
    public double minCutoff;
    public double beta;
    public double dCutoff;
    public double valueAlpha;
    public long startNs;
    public double derivAlpha;
    public long lastNs;

    /**
     * Both alphas start at 0.5; startNs and lastNs stay zero.
     */
    public SmoothingParams() {
        minCutoff = 2.0;
        beta = 2.0;
        dCutoff = 1.0;
        derivAlpha = 0.5;
        valueAlpha = 0.5;
    }
}
