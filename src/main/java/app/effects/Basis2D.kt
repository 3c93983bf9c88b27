package app.effects

/** 2D frame from PigeonApi.buildBasis: origin (a, b), scale c, unit axis (d, e). */
class Basis2D {
    var a = 0f
    var b = 0f
    var c = 0f
    var d = 0f
    var e = 1f

    val scale: Float get() = c
}
