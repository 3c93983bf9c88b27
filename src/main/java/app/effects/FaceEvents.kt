/*
 * Turns one frame's landmark array into boolean event flags stored at fixed slots. detect fills
 * slots 0..5 from fixed shape ratios on each call. mood fills slots 6..9 by passing six ratios
 * through a SignalSmoother and a MoodTracker that keep state across frames. shown maps a trigger
 * action and an event's state to whether its effect is visible. Both fill methods write fixed
 * indices, so out must hold at least ten entries when mood runs.
 */
package app.effects

import kotlin.math.hypot

/**
 * The face events looks trigger on (AssetNames.eventNames), read from one frame's landmarks
 * (x, y, z per point, frame pixels): each is a shape ratio past a threshold set well beyond the
 * canonical neutral face (lip gap 0.03 of face height, mouth 0.55 of the eye span, eye opening
 * 0.26 of its width, brow 0.13 of face height). The mood events come from [mood].
 */
internal object FaceEvents {
    fun detect(face: FloatArray?, out: BooleanArray) {
        // Every slot is cleared first. Slot 0 is then set on every call, even with no face.
        out.fill(false)
        out[0] = true
        if (face == null) return
        fun d(a: Int, b: Int) = hypot(face[a * 3] - face[b * 3], face[a * 3 + 1] - face[b * 3 + 1])
        val faceHeight = d(10, 152)
        // Slot 1 is set only when a face is present. The returns above leave it false otherwise.
        out[1] = true
        // Slot 2 is lips apart. For example, a face height of 400 px needs a lip gap over 32 px.
        out[2] = d(13, 14) > 0.08f * faceHeight
        out[3] = d(61, 291) > 0.62f * d(33, 263)
        // Slot 4 needs both eyes at once, each with a lid gap under 12% of that eye's
        // corner-to-corner width.
        out[4] = d(159, 145) < 0.12f * d(33, 133) && d(386, 374) < 0.12f * d(362, 263)
        // Slot 5 compares the summed brow-to-lid distances of both sides with twice 0.155, so
        // their average must pass 15.5% of face height.
        out[5] = d(105, 159) + d(334, 386) > 2 * 0.155f * faceHeight
    }

    /**
     * The mood events (6..9: moodHappy, moodSad, moodSurprised, moodAngry) of one frame, [dtMs] after the last. The
     * six signals [smoother] normalises: the lip gap of the face height; each eye's lid gap, the mouth width and each
     * mouth corner's drop below the lip centre, of the eye span (the canonical face: 0.03, 0.075, 0.55, 0.008). The
     * scores from its channels: happy = mouth wider than the face's own baseline, sad = corners down, surprised =
     * jaw open, angry = narrowed eyes without a smile; [tracker] picks the mood.
     */
    fun mood(face: FloatArray?, smoother: SignalSmoother, tracker: MoodTracker, dtMs: Double, out: BooleanArray) {
        val signals = DoubleArray(6)
        if (face != null) {
            fun d(a: Int, b: Int) = hypot(face[a * 3] - face[b * 3], face[a * 3 + 1] - face[b * 3 + 1]).toDouble()
            val span = d(33, 263)
            val lipY = (face[13 * 3 + 1] + face[14 * 3 + 1]) / 2.0
            signals[0] = d(13, 14) / d(10, 152)
            signals[1] = d(159, 145) / span
            signals[2] = d(386, 374) / span
            signals[3] = d(61, 291) / span
            signals[4] = (face[61 * 3 + 1] - lipY) / span
            signals[5] = (face[291 * 3 + 1] - lipY) / span
        }
        // Without a face all six signals stay 0. The presence flag is passed separately, alongside
        // them.
        val s = smoother.smooth(signals, face != null, dtMs)
        // The tracker scores, in order, are mouth width, mean corner drop, lip gap, and the mean
        // lid gap scaled by 1 - mouth width, so a wider mouth lowers the last score. A null stands
        // for a frame with no face.
        tracker.update(if (face == null) null else doubleArrayOf(s[3], (s[4] + s[5]) / 2, s[0], (s[1] + s[2]) / 2 * (1 - s[3])), dtMs)
        // One of slots 6..9 is set only when tracker.current is 0..3. Any other value leaves all
        // four false.
        for (k in 0 until 4) out[6 + k] = tracker.current == k
    }

    /** Shown state after this frame of a trigger's [action] on an event that is [on] and just [rose]. */
    fun shown(action: String, on: Boolean, rose: Boolean, was: Boolean): Boolean = when (action) {
        "show" -> on
        "hide" -> !on
        "toggle" -> was != rose
        else -> true
    }
}
