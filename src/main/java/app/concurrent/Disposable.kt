/*
 * Declares a lambda-friendly dispose interface and a helper that accepts null references.
 */
package app.concurrent

/** Something holding resources until disposed. */
fun interface Disposable {
    fun dispose()
}

object Disposer {
    /** Disposes [d] when set; a null reference has nothing to free. */
    @JvmStatic
    fun dispose(d: Disposable?) {
        d?.dispose()
    }
}
