/*
 * Static check that throws IllegalStateException when a condition is false.
 */
package util

/** Precondition checks that throw IllegalStateException. */
object StateChecks {
    fun checkState(expression: Boolean) {
        if (!expression) throw IllegalStateException()
    }
}
