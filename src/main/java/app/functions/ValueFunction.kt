/*
 * Single-method functional interface that a Kotlin lambda can implement directly.
 */
package app.functions

/** Maps an input to a value. */
fun interface ValueFunction {
    fun apply(input: Any?): Any?
}
