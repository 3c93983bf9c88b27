package app.effects;

public final class SmoothingParams {
    public double jitBandPx;
    public double scanPeriodPx;
    public double grainCellPx;
    public double leakX;
    public long jitterFrame;
    public double leakY;
    public long grainFrame;

    /**
     * Both leak coordinates start at 0.5; the frame counters stay zero.
     */
    public SmoothingParams() {
        jitBandPx = 2.0;
        scanPeriodPx = 2.0;
        grainCellPx = 1.0;
        leakY = 0.5;
        leakX = 0.5;
    }
}
