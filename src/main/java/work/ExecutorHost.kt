/*
 * Implementers supply both an Executor and handleBroadcast, which receives only a Context and no
 * Intent.
 */
package work

import android.content.Context
import java.util.concurrent.Executor

/** Owner of a broadcast whose work runs on its [executor], off the main thread. */
interface ExecutorHost {
    val executor: Executor

    fun handleBroadcast(context: Context)
}
