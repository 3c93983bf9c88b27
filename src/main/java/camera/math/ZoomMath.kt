/*
 * normalize clamps steps to the range -10 to 10, so 14 becomes 10.
 */
package camera.math

/** Zoom step arithmetic. */
object ZoomMath {
    /** Largest step a tracker moves by at once. */
    const val MAX_STEPS = 10

    fun normalize(steps: Int): Int = steps.coerceIn(-MAX_STEPS, MAX_STEPS)
}
