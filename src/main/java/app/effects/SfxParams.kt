package app.effects

/** A look's screen effect (formatVersion 16); [name] is its mode, "none" when off. */
class SfxParams(
    val name: String,
    val segments: Float,
    val angleDeg: Float,
    val spinHz: Float,
    val scanDir: String,
    val scanSeconds: Float,
    val holdSeconds: Float,
    val lineColor: FloatArray,
)
