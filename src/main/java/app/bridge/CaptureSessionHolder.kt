/*
 * dispatch calls sink directly, on whichever thread calls dispatch.
 */
package app.bridge

/** Hands capture results, by index, to its [sink] on the thread that posts them. */
class CaptureSessionHolder(private val sink: (Int) -> Unit) {
    fun dispatch(index: Int) = sink(index)
}
