/*
 * Copies one column of consecutive rows, starting at row index, into out, transformed affinely;
 * out's length sets how many rows are read.
 */
package app.effects

/** Writes one column of a row table into an output buffer, as (value + offset) * scale + bias (BufferFiller). */
object ColumnWriter {
    fun fillBuffer(column: Int, rows: List<DoubleArray>, index: Int, offset: Double, scale: Double, bias: Double, out: DoubleArray) {
        for (i in out.indices) {
            // Stops at the first missing row, or at once for a negative start, leaving the rest of
            // out unchanged; value 3, offset 1, scale 2, bias 0.5 gives 8.5.
            val row = rows.getOrNull(index + i) ?: break
            out[i] = (row[column] + offset) * scale + bias
        }
    }
}
