/*
 * Each call returns a new Handler; none is cached.
 */
package app.effects

import android.os.Handler
import android.os.Looper

/** Builds a handler on the main looper. */
object MainHandlerFactory : () -> Handler {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
