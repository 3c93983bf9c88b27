/*
 * Declares the recovery hook for a corrupted DataStore. Also declares a collector that passes
 * every value and its continuation unchanged to the downstream collector, so a suspension
 * downstream propagates back.
 */
package app.store

import androidx.datastore.core.CorruptionException
import app.stream.DataCollector
import kotlin.coroutines.Continuation

/** Replacement data for a store found corrupted. */
interface CorruptionRecovery {
    fun recover(e: CorruptionException): Any?
}

/** Passes each value on to [downstream]; kind 0 (the only one used) passes it as it is. */
class MappingCollector(private val downstream: DataCollector, val kind: Int) : DataCollector {
    override fun emit(value: Any?, continuation: Continuation<Unit>): Any? = downstream.emit(value, continuation)
}
