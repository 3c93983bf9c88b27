/*
 * Calls the look methods of the gravix_effects channel through a started AppHost. A local HTTPS
 * server returns the bundled film preset for every path except /missing.gfx, which gets a 404.
 * lookInfo and paramRanges read one look and the parameter limits. prefetchLooks downloads into
 * the look cache, and the test then checks the cache's size and clearing.
 */
package app.effects

import com.gcparty.app.AppHost
import com.gcparty.app.AppHost.Reply
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The look calls of the gravix_effects channel, through the started app. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LookCallsTest {
    private lateinit var server: HttpsServer
    private val film = File("src/main/assets/presets/film.gfx").readBytes()

    @Before
    fun startServer() {
        server = GfxFiles.httpsServer { ex ->
            if (ex.requestURI.path == "/missing.gfx") ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, film.size.toLong()); ex.responseBody.write(film) }
        }
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Every call waits up to 20 000 ms and must succeed: the cast to Reply.Success makes any other
     * reply fail the test with an exception.
     */
    private fun AppHost.value(method: String, args: Any? = null): Any? =
        (call("gravix_effects", method, args, 20_000) as Reply.Success).value

    @Test
    fun lookInfoRangesPrefetchAndTheLookCache() {
        val host = AppHost.start()
        // A bytes source needs no download; the reply carries the manifest's id, name and format
        // version, the byte count as a Long and a null thumbnail.
        val info = host.value("lookInfo", mapOf("source" to mapOf("type" to "bytes", "bytes" to film))) as Map<*, *>
        assertEquals(mapOf("id" to "film", "name" to "Film", "formatVersion" to 13, "fileSize" to film.size.toLong(), "thumbnail" to null), info)
        val ranges = host.value("paramRanges") as Map<*, *>
        assertEquals(listOf(-1.0, 1.0), (ranges["tone"] as Map<*, *>)["temp"])
        val base = "https://127.0.0.1:${server.address.port}"
        // The cache is cleared first, so the size checked below counts only this prefetch,
        // whatever earlier calls left behind.
        host.value("clearLookCache")
        val fetched = host.value("prefetchLooks", mapOf("urls" to listOf("$base/film.gfx", "$base/missing.gfx")))
        // Each URL maps to itself when fetched and to null when the server refused it, so one
        // failure does not fail the whole call.
        assertEquals(mapOf("$base/film.gfx" to "$base/film.gfx", "$base/missing.gfx" to null), fetched)
        // Only the one successful download is cached, so the size equals the film preset's byte
        // count.
        assertEquals(film.size.toLong(), host.value("lookCacheSize"))
        assertEquals(true, host.value("clearLookCache"))
        assertEquals(0L, host.value("lookCacheSize"))
    }
}
