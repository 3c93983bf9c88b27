package app.effects

/**
 * Per-sticker animation and appearance properties.
 */
class StickerConfig(
	val width: Int,
	val height: Int,
	val anchor: String,
	val offsetX: DoubleArray?,
	val shape: String,
	val offsetY: DoubleArray?,
	val scaleValue: Double,
	val startFrame: Int,
	val endFrame: Int,
	val curveX: DoubleArray?,
	val curveY: DoubleArray?,
	val opacity: Double,
	val spin: Double,
	val pathX: DoubleArray?,
	val speed: Double,
	val pathY: DoubleArray?,
	val pathZ: DoubleArray?,
	val jitter: DoubleArray?,
	val rate: Double,
	val decay: Double,
	val tint: DoubleArray?,
	val glow: DoubleArray?,
	val weight: Double,
	val blend: String,
	val seed: Long,
	val triggerEvent: String,
	val triggerAction: String,
	val triggerInitial: String,
	val lineWidth: Float,
	val cells: List<StickerCell>,
	val columns: Int,
	val rows: Int,
	val depth: Int,
) {
    /**
     * Arguments are positional and must follow constructor order. Swapping two same-typed
     * arguments still compiles. Arrays and cells are shared with this instance, not copied.
     * endFrame is not checked against startFrame.
     */
    fun withEndFrame(endFrame: Int): StickerConfig =
        StickerConfig(
            width, height, anchor, offsetX, shape,
            offsetY, scaleValue, startFrame, endFrame, curveX, curveY,
            opacity, spin, pathX, speed, pathY, pathZ, jitter,
            rate, decay, tint, glow, weight, blend,
            seed, triggerEvent, triggerAction, triggerInitial, lineWidth, cells,
            columns, rows, depth,
        )
}
