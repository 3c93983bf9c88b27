package app.effects

import java.util.concurrent.Callable

internal class FetchTask(private val record: CachedDownloader, private val url: String, private val deliveredBytes: String?) : Callable<Any> {
    override fun call(): Any {
        val fetcher = record
        val counts = url
        val response = deliveredBytes
        // Failures return an E_INTERNAL ErrorDetail instead of propagating; OutOfMemoryError is
        // caught separately because it is not an Exception.
        return try {
            fetcher.download(counts, response)
        } catch (e: OutOfMemoryError) {
            ErrorDetail(
                code = "E_INTERNAL",
                msg = "out of memory while fetching"
            )
        } catch (e: Exception) {
            ErrorDetail(
                code = "E_INTERNAL",
                msg = e.javaClass.simpleName + ": " + e.message
            )
        }
    }
}
