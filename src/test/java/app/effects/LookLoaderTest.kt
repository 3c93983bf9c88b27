/*
 * Runs LookLoader.resolveSource over every kind of source and checks either the parsed look's name
 * or the error code. The kinds are a built-in name, an asset path, a file, raw bytes and a URL.
 * The URL is served by a local HTTPS server that returns the film preset for every request.
 */
package app.effects

import android.content.Context
import com.sun.net.httpserver.HttpsServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class LookLoaderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpsServer
    private val film = File("src/main/assets/presets/film.gfx").readBytes()

    @Before
    fun startServer() {
        server = GfxFiles.httpsServer { ex -> ex.sendResponseHeaders(200, film.size.toLong()); ex.responseBody.write(film) }
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Both outcomes share the FaceMeshUtils type: a success is a ModelPayload carrying the parsed
     * config, a failure is a CodedError. The casts make a result of the wrong kind fail the test.
     */
    private fun name(r: FaceMeshUtils) = (r as ModelPayload).config.name

    private fun code(r: FaceMeshUtils) = (r as CodedError).errorCode

    @Test
    fun resolvesEachKindOfSource() {
        assertEquals("warm", name(LookLoader.resolveSource(context, TextPayload("warm"))))
        assertEquals("comic", name(LookLoader.resolveSource(context, TextSource("presets/comic.gfx"))))
        // A missing asset path gives E_NOT_FOUND rather than an exception, and so does the missing
        // file below.
        assertEquals("E_NOT_FOUND", code(LookLoader.resolveSource(context, TextSource("presets/none.gfx"))))
        // The natural preset is copied into the cache directory, so it is read as a plain file and
        // not as an asset.
        val file = File(context.cacheDir, "n.gfx").apply { writeBytes(File("src/main/assets/presets/natural.gfx").readBytes()) }
        assertEquals("natural", name(LookLoader.resolveSource(context, FilePayload(file))))
        assertEquals("E_NOT_FOUND", code(LookLoader.resolveSource(context, FilePayload(File(context.cacheDir, "none.gfx")))))
        assertEquals("film", name(LookLoader.resolveSource(context, BytesPayload(film))))
        val url = KeyValuePayload("https://127.0.0.1:${server.address.port}/film.gfx", null)
        // A download is refused on the main thread and done on any other.
        assertEquals("E_MAIN_THREAD", code(LookLoader.resolveSource(context, url)))
        var fetched: FaceMeshUtils? = null
        // join waits for the worker thread, so fetched is set before it is read on the next line.
        Thread { fetched = LookLoader.resolveSource(context, url) }.apply { start(); join() }
        assertEquals("film", name(fetched!!))
    }
}
