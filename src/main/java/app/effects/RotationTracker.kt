/*
 * Keeps a running angle in degrees across successive nine-element matrices, adding each call's
 * change and keeping a copy of the matrix for the next call.
 */
package app.effects

import kotlin.math.atan2

// Accumulates the rotation angle (degrees) between successive 3x3 matrices.
internal class RotationTracker {
    private var accumulatedAngle = 0.0
    private var initialized = false
    private val previous = DoubleArray(9)
    fun updateAngle(curr: DoubleArray): Double {
        // The first call only records the matrix and returns 0. Later calls add atan2 of
        // curr[2,5,8] dotted with previous[0,3,6] and previous[2,5,8].
        if (initialized) {
            accumulatedAngle += Math.toDegrees(atan2((((previous[0] * curr[2]) + (previous[3] * curr[5])) + (previous[6] * curr[8])), (((previous[2] * curr[2]) + (previous[5] * curr[5])) + (previous[8] * curr[8]))))
        }
        run { var j = 0; while ((j < 9)) { previous[j] = curr[j]; j += 1 } }
        initialized = true
        return accumulatedAngle
    }
}
