/*
 * Gives Java a launch call with nullable defaults: a null context means EmptyCoroutineContext, and
 * a null start means DEFAULT. block must be a PlaybackTask, whose run is the coroutine body.
 */
package app.tasks

import app.playback.PlaybackTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** kotlinx `launch` with its defaults: context and start are taken as given unless null. */
object TaskLauncher {
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: Any, mask: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT) { (block as PlaybackTask).run() }
}
