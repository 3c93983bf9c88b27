/*
 * As a () -> Long singleton, it can be passed wherever a clock function is expected.
 */
package app.effects

/** The wall clock the look cache stamps entries with. */
object CurrentTimeMillisFunction : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
