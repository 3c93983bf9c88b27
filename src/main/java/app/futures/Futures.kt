/*
 * Small future helpers: callback interfaces for transforms and outcomes, holders for a completer
 * that is set once, and a result that is complete from the start.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import app.concurrent.ListenableResult
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** Turns an input into a future result. */
interface AsyncTransform {
    fun apply(input: Any?): ListenableResult
}

/** Hears a future's outcome. */
interface FutureListener {
    fun onSuccess(result: Any?)
    fun onFailure(e: Throwable)
}

/** A future made of steps; its completer is set once, by the resolver that makes it. */
class ChainedFuture {
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}

/** A future of several futures' results; its completer is set once. */
class FutureList {
    var completer: CallbackToFutureAdapter.Completer<Any?>? = null
}

/** A result that is there already. */
class ImmediateResult(private val value: Any?) : ListenableResult {
    /**
     * Since the value is already there, a listener added at any time runs at once on the given
     * executor.
     */
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    /**
     * Always returns false and never cancels, so isCancelled stays false.
     */
    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
    override fun get(): Any? = value
    /**
     * Never blocks: the timeout is ignored and the stored value is returned at once.
     */
    override fun get(timeout: Long, unit: TimeUnit): Any? = value
}

object FutureUtils {
    @JvmStatic
    fun immediate(value: Any?): ListenableResult = ImmediateResult(value)
}
