package app.effects

/**
 * Per-sticker animation and appearance properties.
 */
class StickerConfig(
	val width: Int,
	val height: Int,
	val anchor: String,
	val offset: DoubleArray?,
	val shape: String,
	val extent: DoubleArray?,
	val rate: Double,
	val burst: Int,
	val max: Int,
	val lifeMs: DoubleArray?,
	val speed: DoubleArray?,
	val directionDeg: Double,
	val spreadDeg: Double,
	val gravity: DoubleArray?,
	val drag: Double,
	val size: DoubleArray?,
	val rotationDeg: DoubleArray?,
	val spinDegPerS: DoubleArray?,
	val swayAmp: Double,
	val swayHz: Double,
	val colorStart: DoubleArray?,
	val colorEnd: DoubleArray?,
	val fadeInFrac: Double,
	val blend: String,
	val seed: Long,
	val triggerEvent: String,
	val triggerAction: String,
	val triggerInitial: String,
	val triggerValue: Float,
	val cells: List<StickerCell>,
	val columns: Int,
	val rows: Int,
	val depth: Int,
) {
    /**
     * Arguments are positional and must follow constructor order. Swapping two same-typed
     * arguments still compiles. Arrays and cells are shared with this instance, not copied.
     * max is not checked against burst.
     */
    fun withMax(max: Int): StickerConfig =
        StickerConfig(
            width, height, anchor, offset, shape,
            extent, rate, burst, max, lifeMs, speed,
            directionDeg, spreadDeg, gravity, drag, size, rotationDeg, spinDegPerS,
            swayAmp, swayHz, colorStart, colorEnd, fadeInFrac, blend,
            seed, triggerEvent, triggerAction, triggerInitial, triggerValue, cells,
            columns, rows, depth,
        )
}
