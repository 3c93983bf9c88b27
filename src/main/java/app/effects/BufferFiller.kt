package app.effects

/**
 * Fills an output buffer through [owner]'s column writer: variant 1 uses the trail
 * columns, every other variant the eye-smooth columns.
 */
class BufferFiller(val owner: BeautyRenderer, val variant: Int) {

    fun fill(index: Int, out: DoubleArray) {
        // Any variant other than 1, unknown ones included, takes the eye-smooth columns. Both
        // paths write into out through the same sharedState and index.
        when (variant) {
            1 -> {
                owner.columnWriter.fillBuffer(
                    owner.trailSource, owner.sharedState, index,
                    owner.trailOffset, owner.trailScale, owner.trailBias, out,
                )
                return
            }
            else -> {
                owner.columnWriter.fillBuffer(
                    owner.eyeSmoothSource, owner.sharedState, index,
                    owner.eyeSmoothOffset, owner.eyeSmoothScale, owner.eyeSmoothBias, out,
                )
                return
            }
        }
    }
}
