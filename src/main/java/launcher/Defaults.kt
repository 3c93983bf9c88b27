/*
 * Holds the application context shared with background isolate startup.
 */
package launcher

import android.content.Context

/** The application context background isolates start with. */
object Defaults {
    lateinit var appContext: Context
}
