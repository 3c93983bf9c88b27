/*
 * Success gets an untyped, possibly null result; failure gets the Exception.
 */
package app.effects

/** Told once how a storage migration ended. */
interface MigrationCallback {
    fun onSuccess(result: Any?)
    fun onError(e: Exception)
}
