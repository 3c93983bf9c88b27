/*
 * Checks the order of FetchTask's checks: the SHA pin is normalised before the URL is checked, and
 * a malformed pin fails on its own.
 */
package app.effects

import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.file.Files

class FetchTaskTest {
    /**
     * A downloader into a fresh temp directory, with a 1 shl 20 (1 048 576) byte limit.
     */
    private val downloader = CachedDownloader(Files.createTempDirectory("looks").toFile(), { 1 shl 20 }, { null })

    @Test
    fun shaIsNormalisedBeforeTheUrlChecks() {
        // An upper-case pin with spaces is accepted; the plain-http URL is what fails.
        val sha = " " + "AB".repeat(32) + " "
        val r = FetchTask(downloader, "http://127.0.0.1/look.gfx", sha).call() as ErrorDetail
        assertEquals("E_INSECURE_URL", r.errorCode)
        // "xyz" fails the checksum check, even with an https URL.
        assertEquals("E_CHECKSUM", (FetchTask(downloader, "https://127.0.0.1/a.gfx", "xyz").call() as ErrorDetail).errorCode)
    }
}
