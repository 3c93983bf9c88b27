/*
 * Runs one fetch as a Callable and returns either the downloader's result or an ErrorDetail, so
 * failures arrive as values rather than as thrown exceptions.
 */
package app.effects

import java.util.concurrent.Callable

internal class FetchTask(private val downloader: CachedDownloader, private val url: String, private val expectedSha256: String?) : Callable<Any> {
    override fun call(): Any {
        return try {
            downloader.fetch(url, expectedSha256)
        } catch (e: OutOfMemoryError) {
            ErrorDetail(
                errorCode = "E_INTERNAL",
                errorMessage = "out of memory while fetching"
            )
        } catch (e: Exception) {
            // Other exceptions keep their class name and message in the detail text; a null
            // message shows up as the word null.
            ErrorDetail(
                errorCode = "E_INTERNAL",
                errorMessage = e.javaClass.simpleName + ": " + e.message
            )
        }
    }
}
