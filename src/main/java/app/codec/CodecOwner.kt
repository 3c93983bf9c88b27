/*
 * Wraps a MediaCodec with two lists of input buffer indices: drainInput queues each pending index
 * as empty input and records it as queued.
 */
package app.codec

import android.media.MediaCodec

/** Owner of an encoder wrapper. */
class CodecOwner(val wrapper: CodecWrapper)

/** A media codec with a queue of input buffers waiting to be filled. */
class CodecWrapper(val codec: MediaCodec?) {
    val pendingInput = ArrayDeque<Int>()
    val queuedInput = ArrayList<Int>()

    /** Queues every pending input buffer, as empty input, to the codec. */
    fun drainInput() {
        while (pendingInput.isNotEmpty()) {
            val index = pendingInput.removeFirst()
            // With a null codec nothing is queued, but the index still moves to queuedInput.
            codec?.queueInputBuffer(index, 0, 0, 0L, 0)
            queuedInput.add(index)
        }
    }
}
