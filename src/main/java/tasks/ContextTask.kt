/*
 * Runnable that passes a broadcast's context to the receiver owner's broadcast handler, whatever
 * its kind.
 */
package tasks

import android.content.Context
import app.camera2.SettingsReceiver
import work.ExecutorHost

/** Broadcast work moved off the main thread; kind 25 hands the context to the receiver's owner. */
class ContextTask(val kind: Int, val receiver: SettingsReceiver, val context: Context) : Runnable {
    /**
     * This throws ClassCastException if the owner is not an ExecutorHost.
     */
    override fun run() {
        (receiver.owner as ExecutorHost).handleBroadcast(context)
    }
}
