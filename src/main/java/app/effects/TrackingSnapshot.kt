/*
 * Mutable keyframe record that the tracker fills and reuses in its ring; valid is volatile so
 * another thread can check it before reading the other fields.
 */
package app.effects

/** One keyframe of the tracker's ring: landmarks at a frame timestamp with box and pose measures. */
class TrackingSnapshot {
    @Volatile var valid = false
    var timestamp = -1L
    val landmarks = FloatArray(1434)
    var scale = Float.NaN
    var size = 0f
    var yaw = 0f
    var pitch = 0f
    var roll = 0f
    var minX = 0f
    var minY = 0f
    var maxX = 0f
    var maxY = 0f
    var centerX = 0f
    var centerY = 0f
    var capturedAt = 0L
}
