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
            fetcher.fetch(counts, response)
        } catch (e: OutOfMemoryError) {
            ErrorDetail(
                errorCode = "E_INTERNAL",
                errorMessage = "out of memory while fetching"
            )
        } catch (e: Exception) {
            ErrorDetail(
                errorCode = "E_INTERNAL",
                errorMessage = e.javaClass.simpleName + ": " + e.message
            )
        }
    }
}
