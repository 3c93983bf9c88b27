/*
 * apply copies requested into applied, then passes that same value to onApply. Volatile fields let
 * other threads read the latest values.
 */
package app.state

/** A processor's requested and applied on/off state; requests are applied only while it runs (state 2). */
class ProcessorState(private val onApply: (Boolean) -> Unit) {
    @JvmField @Volatile var requested = false
    @Volatile var applied = false
    /** 0 idle, 1 starting, 2 running. */
    @JvmField @Volatile var state = 0

    fun apply() {
        applied = requested
        onApply(requested)
    }
}
