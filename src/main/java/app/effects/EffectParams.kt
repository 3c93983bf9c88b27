/*
 * Immutable post-effect settings with two queries: whether any effect is set, and whether any of
 * the costly ones is.
 */
package app.effects

/** A look's post effects (formatVersion 13); light leak, RGB split, scanlines and jitter are the heavy ones. */
data class EffectParams(
    val strength: Float = 1f,
    val vignette: Float = 0f,
    val grain: Float = 0f,
    val sharpen: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val warmth: Float = 0f,
    val fade: Float = 0f,
    val bloom: Float = 0f,
    val bloomRadius: Float = 0f,
    val lightLeak: Float = 0f,
    val leakColor: FloatArray = floatArrayOf(1f, 0.55f, 0.25f),
    val rgbSplit: Float = 0f,
    val scanlines: Float = 0f,
    val jitter: Float = 0f,
    // Renderer timing and bloom cut-off; the look format leaves them at these values.
    val threshold: Float = 0.7f,
    val jitterSpeed: Float = 12f,
    val grainSpeed: Float = 1f,
) {
    /**
     * Heavy values count only when positive, and that holds in hasEffects too, which reaches them
     * only through this call: rgbSplit = −0.2 makes both false.
     */
    fun hasHeavyEffects(): Boolean = lightLeak > 0f || rgbSplit > 0f || scanlines > 0f || jitter > 0f

    /**
     * strength, bloomRadius, leakColor, threshold and the two speeds are not checked, so
     * bloomRadius alone gives false.
     */
    fun hasEffects(): Boolean = vignette != 0f || grain != 0f || sharpen != 0f || contrast != 0f || saturation != 0f ||
        warmth != 0f || fade != 0f || bloom != 0f || hasHeavyEffects()

    companion object {
        // All defaults, so hasEffects() is false for it.
        @JvmField val DEFAULT = EffectParams()
    }
}
