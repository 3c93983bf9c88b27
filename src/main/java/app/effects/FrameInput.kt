/*
 * Mutable per-frame holder; every field starts at 0.0 until a caller writes it.
 */
package app.effects

/** Per-frame face placement in output pixels: face size, frame size, chin and anchor (mouth) points. */
class FrameInput {
    var faceSize = 0.0
    var width = 0.0
    var height = 0.0
    var chinX = 0.0
    var chinY = 0.0
    var anchorX = 0.0
    var anchorY = 0.0
}
