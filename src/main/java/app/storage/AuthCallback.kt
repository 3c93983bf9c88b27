/*
 * Reports an authentication outcome: a result object, or the exception that ended it.
 */
package app.storage

/** Told how a biometric authentication ended. */
interface AuthCallback {
    fun onSuccess(o: Any?)
    fun onError(e: Exception)
}
