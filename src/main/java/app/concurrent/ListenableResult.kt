package app.concurrent

import com.google.common.util.concurrent.ListenableFuture

/** A future result that can be listened to. */
interface ListenableResult : ListenableFuture<Any?>
