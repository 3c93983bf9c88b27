package app.effects

/**
 * Settings for the real-time filter: the active [mode], its tuning values and the
 * [layers] it runs with.
 */
class FilterSettings(
    val mode: String,           // none|toon|paint|pixel|halftone|sketch|edge|colorPop
    val strength: Float,        // 1.0
    val radius: Float,          // 5.0
    val offset: Float,          // 0.0
    val threshold: Double,      // 1.0
    val edgeWidth: Float,       // 0.05
    val edgeGain: Float,        // 0.04
    val softness: Float,        // 0.06
    val scale: Double,          // 8.0
    val gamma: Double,          // 10.0
    val highlight: Float,       // 0.96
    val shadow: Float,          // 0.94
    val midtone: Float,         // 0.88
    val grain: Float,           // 0.0
    val levels: Int,            // 2
    val layers: EdgeParams,
) {

    /**
     * Both secondary constructors give defaults; the Int argument is ignored.
     */
    constructor() : this(0)

    /** Default settings. */
    constructor(i: Int) : this(
        "none", 1.0f, 5.0f, 0.0f, 1.0,
        0.05f, 0.04f, 0.06f, 8.0, 10.0, 0.96f, 0.94f, 0.88f,
        0.0f, 2, EdgeParams.DEFAULT,
    )

    /** Mode index: 0 for pixel, 2 for paint, 1 for every other mode. */
    fun modeIndex(): Int = when (mode) {
        "pixel" -> 0
        "paint" -> 2
        else -> 1 // toon and all other modes
    }

    /** True with an overlay set, or in edge mode with a non-zero edge strength. */
    fun usesOverlay(): Boolean =
        layers.overlay != null || (mode == "edge" && layers.edgeStrength != 0.0)

    /** True when an overlay is set while mode is none with no grain and no paint. */
    fun isIdle(): Boolean =
        layers.overlay != null && mode == "none" && grain <= 0f && layers.paintAmount <= 0.0

    /** True unless mode is none with no grain, no paint and no overlay. */
    fun needsProcessing(): Boolean =
        mode != "none" || grain > 0f || layers.paintAmount > 0.0 || layers.overlay != null

    /** paint settings become toon with the same values; other modes are returned as is. */
    fun asToon(): FilterSettings =
        if (mode != "paint") this
        else FilterSettings(
            "toon", strength, radius, offset, threshold,
            edgeWidth, edgeGain, softness, scale, gamma,
            highlight, shadow, midtone, grain, levels, layers,
        )

    /**
     * The order of MODES is not the modeIndex numbering: pixel is 0, toon 1 and paint 2.
     */
    companion object {
        /** All filter modes; `none` is the inactive baseline. */
        val MODES = listOf("none", "toon", "paint", "pixel", "halftone", "sketch", "edge", "colorPop")

        // Every property of this class is a val, so the one shared default instance cannot be
        // changed through it.
        val DEFAULT = FilterSettings(0)
    }


}
