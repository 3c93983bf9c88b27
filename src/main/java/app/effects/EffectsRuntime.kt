/*
 * Process-wide atomic state; ensureLoaded may be called any number of times from any thread.
 */
package app.effects

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/** Process-wide effects runtime: loaded once; generation counts loads, hooksInstalled guards the hook chain. */
object EffectsRuntime {
    val hooksInstalled = AtomicBoolean(false)
    val generation = AtomicInteger(0)
    private val loaded = AtomicBoolean(false)

    // Idempotent and never throws: the tracker calls it from its constructor.
    fun ensureLoaded() {
        // compareAndSet lets exactly one call bump generation, even among racing threads, so one
        // call or many leave it at 1 unless it is changed elsewhere.
        if (loaded.compareAndSet(false, true)) generation.incrementAndGet()
    }
}
