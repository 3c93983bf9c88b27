package app.effects

/** A look's region values as the renderer takes them, with the lip tint and blush colours. */
data class Exposure(
    var teeth: Float = 0f, var lipTint: Float = 0f, var blush: Float = 0f, var underEye: Float = 0f, var eyeBright: Float = 0f,
    var lipTintR: Float = 0.85f, var lipTintG: Float = 0.25f, var lipTintB: Float = 0.35f,
    var blushR: Float = 0.95f, var blushG: Float = 0.45f, var blushB: Float = 0.45f,
)
