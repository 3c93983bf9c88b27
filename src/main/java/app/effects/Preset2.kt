package app.effects

/**
 * One renderable preset.
 */
internal class Preset2(
    val id: String, val name: String,
    val tone: Map<String, Double?>,
    val reshape: Map<String, Double?>,
    val region: Map<R10, RegionParams>, val regionColors: Map<String, OklabColor>,
    val lutSource: String, val lutName: String,
    val curves: ArrayList<*>?, val version: Int,
    val layers: List<LayerParams>, val stickers: List<StickerParams>,
    val keyframes: ArrayList<*>?,
    val enabled: Boolean, val intensity: Double,
    val particles: List<ParticleParams>,
    val postFx: Map<String, Double?>,
    val postFxLeakColor: DoubleArray,
    val lookCurve: FaceMesh?, val colorCurve: FaceMesh?,
    val effects: StickerAnimation?, val animations: List<*>?,
    val canvas: FftComplex?,
    ) {
}
