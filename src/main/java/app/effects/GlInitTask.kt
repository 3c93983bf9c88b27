/*
 * Coalesces camera frame arrivals into at most one render per vsync through a single volatile
 * flag.
 */
package app.effects

/**
 * The render loop's frame source: a camera frame arriving (invoke, from the SurfaceTexture
 * listener) marks a render as due; the next vsync on the render thread (onFrame) renders it.
 */
class GlInitTask(val owner: BeautyRenderer) : () -> Unit, GlRenderThread.FrameSource {
    @Volatile private var pending = false

    override fun invoke() {
        pending = true
    }

    override fun onFrame() {
        if (!pending) return
        // Cleared before rendering, so a frame that arrives during renderFrame schedules the
        // following vsync's render.
        pending = false
        owner.renderFrame()
    }
}
