package camera.zoom

/** A zoom step a tracker is anchored to; reversed levels count the other way. */
class ZoomLevel(private val offset: Int, private val reversed: Boolean) {
    fun offset(): Int = offset

    fun isReversed(): Boolean = reversed
}
