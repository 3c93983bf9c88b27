/*
 * Immutable record of one animation layer: placement rectangle and angle, keyframe slices, a
 * trigger triple, weight, an optional transition, and blend and clip modes.
 */
package app.effects

internal class AnimationLayer internal constructor(
    val name: String?,
    val indices: IntArray?,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val angle: Float,
    val keyframes: List<ImageSlice?>?,
    // Sequence trigger: event name, action and initial marker.
    val triggerEvent: String,
    val triggerAction: String,
    val triggerInitial: String,
    val weight: Float,
    val transition: ContourParams?,
    steps: ArrayList<ImageSlice?>?,
    val blend: String,
    val clip: String
) {
    /**
     * The same list object that was passed in, exposed through the read-only List type.
     */
    val steps: List<ImageSlice?>? = steps
}
