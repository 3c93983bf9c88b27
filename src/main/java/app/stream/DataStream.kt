/*
 * The explicit Continuation parameter lets non-suspend code call these methods. A call that
 * suspends finishes later through that continuation.
 */
package app.stream

import kotlin.coroutines.Continuation

/** Receives a stream's values; a compiled suspend call: may return COROUTINE_SUSPENDED. */
interface DataCollector {
    fun emit(value: Any?, continuation: Continuation<Unit>): Any?
}

/** A stream of values; [collect] is a compiled suspend call. */
interface DataStream {
    fun collect(collector: DataCollector, continuation: Continuation<Unit>): Any?
}
