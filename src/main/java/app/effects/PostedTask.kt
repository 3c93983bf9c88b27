/*
 * A Runnable posted to a handler that either releases a thread waiting on a latch or, on the
 * encoder's GL thread, draws queued output textures onto the encoder's EGL surface. The queue is a
 * two-entry ring inside FrameEncoder, guarded by encoder.lock. Each entry pairs a blitter slot
 * with its texture, a fence and a presentation time. Drawing then swaps the frame out with that
 * time attached.
 */
package app.effects

import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLES30
import java.util.concurrent.CountDownLatch

/** Kind 1 counts down a latch (a queue barrier); kind 3 drains a [FrameEncoder]'s queue onto its surface. */
class PostedTask(val target: Any, val kind: Int) : Runnable {
    override fun run() {
        // Any other kind does nothing.
        when (kind) {
            1 -> (target as CountDownLatch).countDown()
            3 -> drain(target as FrameEncoder)
        }
    }

    private fun drain(encoder: FrameEncoder) {
        while (true) {
            val slot: Int
            val texture: Int
            val fence: Long
            val timestamp: Long
            // Only the dequeue holds the lock, so producers wait for one entry's copy and not for
            // GL work; the loop ends when the ring is empty.
            synchronized(encoder.lock) {
                if (encoder.count == 0) return
                val head = encoder.head
                slot = encoder.pendingSlots[head]
                texture = encoder.pendingTextures[head]
                fence = encoder.pendingFences[head]
                timestamp = encoder.pendingTimestamps[head]
                // The ring has two entries, so head 1 wraps to 0.
                encoder.head = (head + 1) % 2
                encoder.count--
            }
            // The GPU waits for the output draw; the blitter owns and deletes that fence.
            if (fence != 0L) GLES30.glWaitSync(fence, 0, GLES30.GL_TIMEOUT_IGNORED)
            // Framebuffer 0 is the default framebuffer of the current surface, here the encoder's
            // window surface.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glViewport(0, 0, encoder.width, encoder.height)
            GLES20.glUseProgram(encoder.programId)
            Errors.bindVertexAttribs(encoder.positionLoc, encoder.texCoordLoc, encoder.vertexBuffer)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glUniform1i(encoder.texLoc, 0)
            // Unit scale, zero offset and no flip draw the texture unchanged across the whole
            // viewport.
            GLES20.glUniform2f(encoder.uvScaleLoc, 1f, 1f)
            GLES20.glUniform2f(encoder.uvOffsetLoc, 0f, 0f)
            GLES20.glUniform1i(encoder.flipXLoc, 0)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // The blitter waits on this before it draws into the slot again.
            val done = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)
            // Stores this slot's new fence and deletes the one it replaces, so each slot keeps at
            // most one live fence.
            encoder.doneSync.getAndSet(slot, done).let { if (it != 0L) GLES30.glDeleteSync(it) }
            // The presentation time has to be set before the swap that submits the frame.
            EGLExt.eglPresentationTimeANDROID(encoder.display, encoder.eglSurface, timestamp)
            EGL14.eglSwapBuffers(encoder.display, encoder.eglSurface)
        }
    }
}
