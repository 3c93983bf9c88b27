/*
 * Bundles the camera's two execution targets, plus a clock interface that any lambda can
 * implement.
 */
package app.camera.core

import android.os.Handler
import kotlin.coroutines.CoroutineContext

/** Where camera work runs: [background] for blocking reads, [handler] for camera callbacks. */
class Threads(val background: CoroutineContext, val handler: Handler)

/** Clock for camera timings (ms). */
fun interface TimeSource {
    fun now(): Long
}
