/*
 * A singleton () -> Any? that always returns null, usable wherever an initializer function is
 * taken.
 */
package app.effects

/** Initializer of the tracker's lazy slot: starts unset. */
object DefaultInitializer : () -> Any? {
    override fun invoke(): Any? = null
}
