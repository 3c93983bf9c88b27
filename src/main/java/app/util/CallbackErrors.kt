/*
 * Wraps the throwable in Result.failure and invokes the callback with it.
 */
package app.util

import app.results.ResultCallback

/** Hands a failure to a pigeon callback. */
object CallbackErrors {
    @JvmStatic
    fun deliver(callback: ResultCallback, e: Throwable) = callback.invoke(Result.failure(e))
}
