/*
 * Mutable basis whose fields all start at zero except axisY, which starts at 1.
 */
package app.effects

/** 2D frame from PigeonApi.buildBasis: origin (originX, originY), scale, unit axis (axisX, axisY). */
class Basis2D {
    var originX = 0f
    var originY = 0f
    var scale = 0f
    var axisX = 0f
    var axisY = 1f
}
