package app.effects

/** A look's tone values as the renderer takes them, plus the eye tint and an optional colour shift. */
data class ColorGrade(
    var smoothness: Float = 0f, var brightness: Float = 0f, var redness: Float = 0f, var whiten: Float = 0f,
    var vibrance: Float = 0f, var temp: Float = 0f, var tint: Float = 0f, var sharpen: Float = 0f,
    var temporal: Float = 0f, var lutIntensity: Float = 1f, var globalTone: Float = 0f, var blemish: Float = 0f,
    var meshMask: Float = 0f, var wrinkle: Float = 0f, var eyeBag: Float = 0f, var browContrast: Float = 0f,
    var clarity: Float = 0f, var foundation: Float = 0f, var catchLight: Float = 0f, var eyeColor: Float = 0f,
    var bgDenoise: Float = 0f, var spotRemove: Float = 0f, var detailSmooth: Float = 0f,
    var eyeTintR: Float = 0.35f, var eyeTintG: Float = 0.55f, var eyeTintB: Float = 0.85f,
    var colorShiftR: Float = 0f, var colorShiftG: Float = 0f, var colorShiftB: Float = 0f,
    var hasColorShift: Boolean = false,
)
