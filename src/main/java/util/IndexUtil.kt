/*
 * Computes row-major flat indexes. For example, off 4, n 3, a 2 and b 1 give 11.
 */
package util

object IndexUtil {
    /** Flat index of element [b] in row [a] of rows [n] wide, starting at [off]. */
    @JvmStatic
    fun index(a: Int, n: Int, off: Int, b: Int): Int = off + a * n + b
}
