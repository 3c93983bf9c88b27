/*
 * Wraps CallbackToFutureAdapter.getFuture, so callers get a ListenableFuture completed by their
 * resolver's completer.
 */
package app.dispatch

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture

object Dispatch {
    /** The future the resolver completes. */
    fun dispatch(resolver: CallbackToFutureAdapter.Resolver<Any?>): ListenableFuture<Any?> = CallbackToFutureAdapter.getFuture(resolver)
}
