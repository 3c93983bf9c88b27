package app.effects

/** The trigger vocabulary of the look format; a trigger's index in these lists is what the renderer keys on. */
object AssetNames {
    /** Face events (formatVersion 9), then the tracking (mood) events of formatVersion 20. */
    val eventNames = listOf("always", "faceFound", "mouthOpen", "smile", "blink", "browRaise", "moodHappy", "moodSad", "moodSurprised", "moodAngry")

    /** Trigger actions: layers and stickers, sprite sheets (play), models (playClip). */
    val actionNames = listOf("show", "hide", "toggle", "play", "playClip")
}
