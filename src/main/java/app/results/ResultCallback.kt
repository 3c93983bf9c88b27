/*
 * Delivers a call's outcome as a Kotlin Result. ResultHelper wraps either a value or a throwable
 * and invokes the callback with it.
 */
package app.results

/** A Kotlin pigeon call's callback: gets the call's result or failure. */
fun interface ResultCallback {
    fun invoke(result: Result<Any?>)
}

object ResultHelper {
    @JvmStatic
    fun succeed(value: Any?, callback: ResultCallback) = callback.invoke(Result.success(value))

    @JvmStatic
    fun fail(e: Throwable, callback: ResultCallback) = callback.invoke(Result.failure(e))
}
