package app.effects

import kotlin.math.hypot

/**
 * The face events looks trigger on (AssetNames.eventNames), read from one frame's landmarks
 * (x, y, z per point, frame pixels): each is a shape ratio past a threshold set well beyond the
 * canonical neutral face (lip gap 0.03 of face height, mouth 0.55 of the eye span, eye opening
 * 0.26 of its width, brow 0.13 of face height). Mood events have no source here and stay off.
 */
internal object FaceEvents {
    fun detect(face: FloatArray?, out: BooleanArray) {
        out.fill(false)
        out[0] = true
        if (face == null) return
        fun d(a: Int, b: Int) = hypot(face[a * 3] - face[b * 3], face[a * 3 + 1] - face[b * 3 + 1])
        val faceHeight = d(10, 152)
        out[1] = true
        out[2] = d(13, 14) > 0.08f * faceHeight
        out[3] = d(61, 291) > 0.62f * d(33, 263)
        out[4] = d(159, 145) < 0.12f * d(33, 133) && d(386, 374) < 0.12f * d(362, 263)
        out[5] = d(105, 159) + d(334, 386) > 2 * 0.155f * faceHeight
    }

    /** Shown state after this frame of a trigger's [action] on an event that is [on] and just [rose]. */
    fun shown(action: String, on: Boolean, rose: Boolean, was: Boolean): Boolean = when (action) {
        "show" -> on
        "hide" -> !on
        "toggle" -> was != rose
        else -> true
    }
}
