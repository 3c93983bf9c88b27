/*
 * Adapts renderer output to the YuvCapturer: each call passes one frame's fields straight through,
 * with no buffering or threading of its own.
 */
package app.camera2

import app.effects.BufferSlot
import app.effects.FrameStats
import app.webrtc.YuvCapturer

/** Hands the renderer's output to the streaming capturer: textures with their fence, or I420 slots. */
class FrameForwarder(val sink: YuvCapturer) {
    fun queueFence(stats: FrameStats) {
        sink.onTextureFrame(stats.texture, stats.width, stats.height, stats.timestamp, stats.fence)
    }

    fun deliverFrame(slot: BufferSlot) {
        sink.onI420Frame(slot, slot.width, slot.height, slot.timestamp)
    }
}
