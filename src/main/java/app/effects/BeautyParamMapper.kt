/*
 * Turns effect configuration into nested maps keyed by group name ("tone", "region", "reshape",
 * plus "lut" for snapshots). buildParams reads the render config and gives each parameter's
 * allowed range as a [min, max] float pair. toParamMap instead copies one EffectConfig's current
 * values. Tone values come from anchor, region values mostly from exposure, and reshape values
 * from timing. The object also keeps a shared 1×1 ARGB_8888 bitmap for use as a placeholder.
 */
package app.effects

import android.content.Context
import android.graphics.Bitmap

/**
 * As a Kotlin object, this is created once on first access, so every caller shares the same
 * placeholderBitmap instance.
 */
object BeautyParamMapper {

    /** 1×1 placeholder bitmap. */
    val placeholderBitmap: Bitmap =
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    /** Maps each range's key to a two-element float array of its bounds. */
    fun ArrayList<ParamRange>.toFloatArrayMap(): Map<String, FloatArray> =
        associate { it.key to floatArrayOf(it.min.toFloat(), it.max.toFloat()) }

    /**
     * Reads the render config for [context] and returns its ranges as three maps:
     *   "tone"    → Map<String, FloatArray>
     *   "region"  → Map<String, FloatArray>
     *   "reshape" → Map<String, FloatArray>
     */
    fun buildParams(context: Context): Map<String, Map<String, FloatArray>> {
        // The render config is read again on each call; nothing here caches the resulting maps.
        val cfg = EffectConfig.lock.loadRenderConfig(context)
        // mapOf keeps insertion order, so the groups iterate as tone, region, reshape. Within a
        // group, associate keeps the last range when keys repeat. For example, a range with key
        // "x", min 0 and max 1 becomes "x" → [0f, 1f].
        return mapOf(
            "tone"    to cfg.tone.toFloatArrayMap(),
            "region"  to cfg.region.toFloatArrayMap(),
            "reshape" to cfg.reshape.toFloatArrayMap(),
        )
    }

    /**
     * Builds the param map for a single [EffectConfig] snapshot.
     *
     * Returns: `{"tone": {...}, "region": {...}, "reshape": {...}, "lut": {"source", "name"}}`
     */
    fun toParamMap(config: EffectConfig): Map<String, Any> {
        // The result is typed Map<String, Any>, so readers must cast each group to its own map
        // type.
        val c = config
        // Region mixes scalar amounts with three-element R/G/B lists. eyeTintColor is read from
        // anchor rather than exposure, unlike the other color lists.
        return mapOf(
            "tone" to mapOf(
                "smoothness" to c.anchor.smoothness, "brightness" to c.anchor.brightness,
                "redness" to c.anchor.redness, "whiten" to c.anchor.whiten,
                "vibrance" to c.anchor.vibrance, "temp" to c.anchor.temp,
                "tint" to c.anchor.tint, "sharpen" to c.anchor.sharpen,
                "temporal" to c.anchor.temporal, "lutIntensity" to c.anchor.lutIntensity,
                "globalTone" to c.anchor.globalTone,
                    "blemish" to c.anchor.blemish, "meshMask" to c.anchor.meshMask, "wrinkle" to c.anchor.wrinkle,
                    "eyeBag" to c.anchor.eyeBag, "browContrast" to c.anchor.browContrast,
                    "clarity" to c.anchor.clarity,
                    "foundation" to c.anchor.foundation,
                    "catchLight" to c.anchor.catchLight,
                    "eyeColor" to c.anchor.eyeColor,
                    "bgDenoise" to c.anchor.bgDenoise,
                    "spotRemove" to c.anchor.spotRemove,
                    "detailSmooth" to c.anchor.detailSmooth,
                    ),
            // teeth/lipTint/blush/underEye/eyeBright flow in the
            // same region map as their R/G/B color lists.
            "region" to mapOf(
                "teeth" to c.exposure.teeth, "lipTint" to c.exposure.lipTint,
                "blush" to c.exposure.blush, "underEye" to c.exposure.underEye,
                "eyeBright" to c.exposure.eyeBright,
                "lipTintColor" to listOf(c.exposure.lipTintR, c.exposure.lipTintG, c.exposure.lipTintB),               "blushColor" to listOf(c.exposure.blushR, c.exposure.blushG, c.exposure.blushB),
                "eyeTintColor" to listOf(c.anchor.eyeTintR, c.anchor.eyeTintG, c.anchor.eyeTintB),
            ),
            "reshape" to mapOf(
                "faceSlim" to c.timing.faceSlim, "bigEyes" to c.timing.bigEyes,
                "chin" to c.timing.chin, "jawV" to c.timing.jawV,
                "forehead" to c.timing.forehead, "nose" to c.timing.nose,
                "eyeDistance" to c.timing.eyeDistance,
                "eyeTilt" to c.timing.eyeTilt,
                "eyeHeight" to c.timing.eyeHeight,
                "eyePosition" to c.timing.eyePosition,
                "browHeight" to c.timing.browHeight,
                "browTilt" to c.timing.browTilt,
                "noseLength" to c.timing.noseLength,
                "noseTip" to c.timing.noseTip,
                "noseBridge" to c.timing.noseBridge,
                "mouthWidth" to c.timing.mouthWidth,
                "lipFullness" to c.timing.lipFullness,
                "smileLift" to c.timing.smileLift,
                "mouthPosition" to c.timing.mouthPosition,
                "cheekbones" to c.timing.cheekbones,
                "jawWidth" to c.timing.jawWidth,
                "chinWidth" to c.timing.chinWidth,
            ),
            "lut" to mapOf("source" to c.lutSource, "name" to c.lutName),
        )
    }
}
