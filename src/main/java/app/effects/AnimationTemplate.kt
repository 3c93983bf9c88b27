package app.effects

/**
 * The face mini-game of a look: template [kind] ("balance", "mouthCatch", "dodge"), timing,
 * start/restart events, sprite sticker indices (-1 = absent), item stickers, score sheet and the
 * template's own [options].
 */
class AnimationTemplate(
    val kind: String,
    val seed: Int,
    val durationS: Double,
    val lives: Int,
    val difficultyStart: Double,
    val difficultyRampPerS: Double,
    val startEvent: String,
    val countdownS: Double,
    val restartEvent: String,
    val restartAfterS: Double,
    val sprites: Map<String, Int>,
    val items: IntArray,
    val score: Int,
    val digits: Int,
    val options: Map<String, Double>,
    val balancePropAnchor: String,
)
