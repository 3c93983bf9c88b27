/*
 * Exercises CachedDownloader against a local HTTPS server that serves a bundled look with an ETag
 * and answers matching If-None-Match headers with 304. Each fetch returns either HashedContent
 * with the bytes or an ErrorDetail with a code. The cache is built with a size limit and a
 * validator that parses the body as a look, so each body is checked before it is kept. The tests
 * cover download, revalidation, offline fallback, checksum pins, non-HTTPS URLs and invalid
 * bodies.
 */
package app.effects

import android.content.Context
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The look cache as LookLoader.getCache builds it, against an HTTPS server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CachedDownloaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpsServer
    private val hits = AtomicInteger()
    private val look = File("src/main/assets/presets/natural.gfx").readBytes()

    @Before
    fun startServer() {
        // Every request is counted, so the test can tell how many fetches reached the server.
        server = GfxFiles.httpsServer { ex ->
            hits.incrementAndGet()
            // Only the bad.gfx path gets a body that is not a look; it still gets the same ETag.
            val body = if (ex.requestURI.path == "/bad.gfx") "not a look".toByteArray() else look
            if (ex.requestHeaders.getFirst("If-None-Match") == "\"v1\"") {
                // -1 sends no body, since a 304 carries none.
                ex.sendResponseHeaders(304, -1)
            } else {
                ex.responseHeaders.add("ETag", "\"v1\"")
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body)
            }
        }
    }

    @After
    fun stopServer() = server.stop(0)

    private fun url(path: String) = "https://127.0.0.1:${server.address.port}/$path"

    /**
     * The validator returns null for a body that parseManifest accepts. Otherwise it returns an
     * ErrorDetail with the exception's code, using the code as the message when there is none.
     */
    private fun cache() = CachedDownloader(File(context.cacheDir, "gravix_looks"), { EffectConfig.lock.maxLookBytes(context) }, { bytes ->
        try { ConfigValidator.parseManifest(bytes, EffectConfig.lock.parseOptions(context)); null }
        catch (e: com.gravix.effects.GfxException) { ErrorDetail(e.code, e.message ?: e.code) }
    })

    @Test
    fun downloadsCachesAndRevalidates() {
        val cache = cache()
        // The cache directory is emptied under the cache's own lock, so the first fetch downloads
        // and exactly one entry is then listed.
        synchronized(cache.lock) { cache.cacheDir.listFiles()?.forEach { it.delete() } }
        val first = cache.fetch(url("natural.gfx"), null) as HashedContent
        assertArrayEquals(look, first.bytes)
        assertEquals(listOf(look.size.toLong()), cache.listCacheEntries().map { it.size })
        // The second fetch sends the stored ETag and is answered 304.
        assertArrayEquals(look, (cache.fetch(url("natural.gfx"), null) as HashedContent).bytes)
        // One full download and one revalidation reached the server.
        assertEquals(2, hits.get())
        // A pin the cached body misses is not answered from the cache through a 304.
        assertEquals("E_CHECKSUM", (cache.fetch(url("natural.gfx"), "00".repeat(32)) as ErrorDetail).errorCode)
        // With the server gone the cached body is served.
        server.stop(0)
        // The fetch fails to reach the server, so the stored body is returned instead.
        assertArrayEquals(look, (cache.fetch(url("natural.gfx"), null) as HashedContent).bytes)
    }

    @Test
    fun refusesWhatIsNotASecureValidLook() {
        val cache = cache()
        // Only the scheme changes, and the fetch is refused with E_INSECURE_URL.
        assertEquals("E_INSECURE_URL", (cache.fetch(url("natural.gfx").replace("https", "http"), null) as ErrorDetail).errorCode)
        // The body is checked as a look before it is stored.
        assertEquals("E_NOT_ZIP", (cache.fetch(url("bad.gfx"), null) as ErrorDetail).errorCode)
        // Even a valid look from the server is refused when its hash misses the pin.
        assertEquals("E_CHECKSUM", (cache.fetch(url("natural.gfx"), "00".repeat(32)) as ErrorDetail).errorCode)
        // No entry has the invalid body's size, so that body was not stored.
        assertTrue(cache.listCacheEntries().none { it.size == "not a look".length.toLong() })
    }
}
