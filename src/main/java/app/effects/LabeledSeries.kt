/*
 * Named, weighted series of float-array points; the list may be null.
 */
package app.effects

internal class LabeledSeries(
    val name: String,
    val points: ArrayList<FloatArray>?,
    val weight: Double
)
