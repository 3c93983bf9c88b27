package app.effects

/**
 * One placed model in an effect: its [file], the [anchor] it attaches to and its [offset],
 * [rotation] and [scale]. [event]/[action] describe an interaction.
 */
internal class ModelAnchor(
    val file: String,
    val anchor: String,
    val offset: DoubleArray,
    val rotation: DoubleArray,
    val scale: Double,
    val event: String,
    val action: String,
    val label: String?,
    val visible: Boolean,
    val tags: List<*>? = emptyList<Any?>(),
    val children: List<*>? = emptyList<Any?>(),
    val group: String? = null,
    val layer: String? = null,
    val weight: Double = 0.0,
    val style: MaterialParams? = null,
    val shadow: Shadow? = null,
    val locked: Boolean = false,
    val bind: String = "rigid",
    val opacity: Double = 0.0,
)
