/*
 * Bridges a Flow to a DataCollector through the raw coroutine intrinsics. collect starts a suspend
 * body on the caller's continuation. Each value goes to emit with its own continuation, so a
 * suspended emit pauses the flow until it resumes.
 */
package app.storage

import app.stream.DataCollector
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/** Stored values as a stream: collecting hands each value of [flow] to the collector. */
class StoredStream(private val flow: Flow<Any?>) {
    fun collect(collector: Any, continuation: Continuation<Unit>): Any? {
        val sink = collector as DataCollector
        val body: suspend () -> Unit = {
            flow.collect { value -> suspendCoroutineUninterceptedOrReturn<Unit> { sink.emit(value, it) } }
        }
        return body.startCoroutineUninterceptedOrReturn(continuation)
    }
}
