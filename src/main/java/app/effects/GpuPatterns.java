package app.effects;

public final class GpuPatterns {
    public static final GpuPatterns INSTANCE = new GpuPatterns();
    /**
     * The capture group takes the digits after the prefix: three here, two or three below.
     */
    public static final K7.k_2 ADRENO_PATTERN = new K7.k_2("adreno.*?(\\d{3})");
    public static final K7.k_2 MALI_PATTERN = new K7.k_2("mali-g(\\d{2,3})");
}
