package app.effects

/** A look's reshape values as the renderer takes them. */
data class FeatureTuning(
    var faceSlim: Float = 0f, var bigEyes: Float = 0f, var chin: Float = 0f, var jawV: Float = 0f,
    var forehead: Float = 0f, var nose: Float = 0f, var eyeDistance: Float = 0f, var eyeTilt: Float = 0f,
    var eyeHeight: Float = 0f, var eyePosition: Float = 0f, var browHeight: Float = 0f, var browTilt: Float = 0f,
    var noseLength: Float = 0f, var noseTip: Float = 0f, var noseBridge: Float = 0f, var mouthWidth: Float = 0f,
    var lipFullness: Float = 0f, var smileLift: Float = 0f, var mouthPosition: Float = 0f, var cheekbones: Float = 0f,
    var jawWidth: Float = 0f, var chinWidth: Float = 0f,
)
