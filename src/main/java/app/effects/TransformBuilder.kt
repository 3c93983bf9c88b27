/*
 * Cached transform inputs (mirroring, rotation, zoom and pan) with a flag that marks them stale.
 */
package app.effects

/** Renderer transform cache; upToDate turns false when the engine's geometry changes. */
class TransformBuilder {
    var mirrored = false
    var rotation = 0
    var zoom = 0f
    var pan = 0f
    var upToDate = false
}
