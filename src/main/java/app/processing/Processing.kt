/*
 * SwitchableStage pushes its current enabled flag to the target on every applyEnabled call, but
 * counts only the calls that ask to notify; ProcessorHolder just exposes its processor as a field.
 */
package app.processing

import app.state.ProcessorState

/** A processing stage that can be switched on and off; applyEnabled pushes the flag to its target. */
class SwitchableStage(private val target: (Boolean) -> Unit) {
    @JvmField @Volatile var enabled = false
    @Volatile var appliedCount = 0

    fun applyEnabled(notify: Boolean) {
        target(enabled)
        if (notify) appliedCount++
    }
}

/** Holds the processor whose enabled state is requested from outside. */
class ProcessorHolder(@JvmField val processor: ProcessorState)
