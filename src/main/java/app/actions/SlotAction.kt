/*
 * Single-method fun interface, so a Kotlin lambda can stand in for it.
 */
package app.actions

/** An action posted for later. */
fun interface SlotAction {
    fun invoke()
}
