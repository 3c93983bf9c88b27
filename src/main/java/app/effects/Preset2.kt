package app.effects

/**
 * One renderable preset.
 */
internal data class Preset2(
    val id: String, val name: String,
    val tone: Map<String, Double>,
    val reshape: Map<String, Double>,
    val region: Map<String, Double>, val regionColors: Map<String, DoubleArray>,
    val lutSource: String, val lutName: String,
    val warnings: List<String>, val version: Int,
    val layers: List<BlendLayer>, val stickers: List<StickerSpec>,
    val models: List<ModelAnchor>?,
    val occlusion: Boolean, val headScale: Double,
    val particles: List<ParticleSpec>,
    val postFx: Map<String, Double>,
    val postFxLeakColor: DoubleArray,
    val stylize: LayerMaps, val screenFx: LayerMaps,
    val game: AnimationTemplate?, val trackingNeeds: List<Any?>?,
    val mood: MoodParams?,
    ) {
}
