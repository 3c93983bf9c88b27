/*
 * The returned function ignores its input and always yields the captured value.
 */
package app.wrapping

import app.functions.ValueFunction

/** Wraps a value as a function that gives it for any input. */
object Wrappers {
    @JvmStatic
    fun wrap(value: Any): ValueFunction = ValueFunction { value }
}
