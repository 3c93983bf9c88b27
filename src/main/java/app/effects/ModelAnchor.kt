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
    val animation: String?,
    val visible: Boolean,
    val springs: List<SpringChain> = emptyList(),
    val clips: List<NamedFlag> = emptyList(),
    val idleClip: String? = null,
    val playClip: String? = null,
    val crossfadeMs: Double = 0.0,
    val material: MaterialParams? = null,
    val credits: Credits? = null,
    val lossFade: Boolean = false,
    val bind: String = "rigid",
    val bindOffset: Double = 0.0,
)
