package app.effects

/**
 * A secondary asset layer: its source [file], [blend] mode, [strength] and [mask].
 */
internal class BlendLayer(
    name: String?,
    val file: String,
    val blend: String,
    val strength: Double,
    val mask: InteractionEvent?,
)
