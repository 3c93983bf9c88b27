/*
 * EncoderOutput queues input buffer indices, and process hands them to sink in arrival order;
 * stopped is volatile, so a stop set on one thread is seen on another.
 */
package app.output

/** Hands free encoder input buffers to its [output] until [stopped]. */
class OutputWorker(val output: EncoderOutput) {
    @Volatile var stopped = false
}

/** Encoder states, as CameraX's encoder names them. */
enum class EncoderState { CONFIGURED, STARTED, PAUSED, STOPPING, PENDING_START, PENDING_START_PAUSED, PENDING_RELEASE, ERROR, RELEASED }

/** Input buffer indices wait in [pending] until [process] hands them to [sink]. */
class EncoderOutput(var state: EncoderState?, private val sink: (Int) -> Unit) {
    val pending = java.util.ArrayDeque<Int>()

    fun process() {
        // Loops until poll returns null on an empty queue, calling sink once per index.
        while (true) sink(pending.poll() ?: return)
    }
}
