/*
 * WorkItem lets queued intents be completed without knowing their source, and IntentWorkItem
 * completes through the job engine's params while holding the engine's lock.
 */
package app.jobs

import android.app.job.JobWorkItem
import android.content.Intent
import io.flutter.plugins.firebase.messaging.JobIntentService

/** One queued work intent; [complete] tells its source it is done. */
interface WorkItem {
    val intent: Intent
    fun complete()
}

/** Work dequeued from a running job; completing it completes the job's work item. */
class IntentWorkItem(private val engine: JobIntentService.Engine, private val item: JobWorkItem) : WorkItem {
    override val intent: Intent get() = item.intent

    override fun complete() {
        synchronized(engine.lock) {
            // When the engine has no params, complete does nothing.
            engine.params?.completeWork(item)
        }
    }
}
