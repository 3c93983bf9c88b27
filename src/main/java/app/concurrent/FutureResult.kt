package app.concurrent

import com.google.common.util.concurrent.ListenableFuture

/** The outcome of a camera operation; cancelling it leaves the operation itself running. */
class FutureResult(private val future: ListenableFuture<Any?>) : ListenableResult, ListenableFuture<Any?> by future
