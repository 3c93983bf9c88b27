/*
 * Rethrows the same Throwable instance. Any other result, null included, returns quietly.
 */
package app.storage

object Results {
    /** A failed authentication result arrives as its exception; it is thrown here. */
    @JvmStatic
    fun requireSuccess(result: Any?) {
        if (result is Throwable) throw result
    }
}
