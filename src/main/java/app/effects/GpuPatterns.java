/*
 * Holds two Kotlin regexes for picking a model number out of a GPU name; the singleton instance
 * holds no state.
 */
package app.effects;

public final class GpuPatterns {
    public static final GpuPatterns INSTANCE = new GpuPatterns();
    /**
     * This match is case-sensitive. It finds "adreno", then the shortest run of any characters,
     * then captures three digits, so "adreno (tm) 640" captures 640.
     */
    public static final kotlin.text.Regex ADRENO_PATTERN = new kotlin.text.Regex("adreno.*?(\\d{3})");
    /**
     * Captures two or three digits directly after "mali-g": "mali-g710" captures 710 and
     * "mali-g52" captures 52.
     */
    public static final kotlin.text.Regex MALI_PATTERN = new kotlin.text.Regex("mali-g(\\d{2,3})");
}
