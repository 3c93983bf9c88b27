/*
 * Formats a message with Locale.US, so decimals use '.', and writes it to the Android log under
 * one fixed tag.
 */
package app.effects

import android.util.Log
import java.util.Locale

/** Effects-pipeline log; [level] 1 is debug, higher levels are more severe. */
object EffectsLog {
    @JvmStatic
    fun log(level: Int, format: String, args: Array<Any>) {
        // Priority is Log.VERBOSE + level, capped at ASSERT: 0 is verbose, 1 debug, 4 error, and 5
        // or more assert.
        Log.println((Log.VERBOSE + level).coerceAtMost(Log.ASSERT), "GravixFx", String.format(Locale.US, format, *args))
    }
}
