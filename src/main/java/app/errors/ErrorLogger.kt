/*
 * Writes a throwable's text and stack trace to the Android log at error level.
 */
package app.errors

import android.util.Log

/** Logs failures that must not reach the caller. */
object ErrorLogger {
    @JvmStatic
    fun log(t: Throwable) {
        Log.e("Gravix", t.toString(), t)
    }
}
