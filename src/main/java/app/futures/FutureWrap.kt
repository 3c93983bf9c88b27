/*
 * Adapts any ListenableFuture into a FutureResult that mirrors its outcome while keeping
 * cancellation from flowing back to the source.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.DirectExecutor
import app.concurrent.FutureResult
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

object Futures {
    /** A future with source's outcome whose cancelling does not reach source. */
    fun wrap(source: ListenableFuture<*>): FutureResult = FutureResult(CallbackToFutureAdapter.getFuture { completer ->
        source.addListener({
            // Runs when source finishes, directly on the completing thread. An ExecutionException
            // is unwrapped so the wrapper fails with the original cause.
            try {
                completer.set(source.get())
            } catch (e: ExecutionException) {
                completer.setException(e.cause ?: e)
            } catch (e: CancellationException) {
                completer.setCancelled()
            }
        }, DirectExecutor.INSTANCE)
        "nonCancellationPropagating[$source]"
    })
}
