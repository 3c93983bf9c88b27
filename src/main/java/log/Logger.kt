/*
 * Wraps Android's log-level check with the level argument first.
 */
package log

import android.util.Log

object Logger {
    /**
     * Log.isLoggable takes the tag first, so the arguments are swapped here.
     */
    fun isLoggable(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)
}
