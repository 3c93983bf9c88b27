package app.effects;

public final class LandmarkBuffers {
    public final float[] coords;
    public final int[] starts;
    public final int[] ends;
    public final float[] weights;
    public final float[] scores;
    public final boolean[] flags;
    public int count;

    public LandmarkBuffers() {
        // Room for 40 entries, with 16 coordinate floats each (640 = 40 × 16). Count starts at 0.
        coords = new float[640];
        starts = new int[40];
        ends = new int[40];
        weights = new float[40];
        scores = new float[40];
        flags = new boolean[40];
    }
}
