package app.packs

import android.content.Context
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class PackManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val states = CopyOnWriteArrayList<PackState>()
    private val listener: (PackState) -> Unit = { states.add(it) }
    private lateinit var server: HttpsServer
    private val pack = ByteArray(300_000) { (it % 251).toByte() }
    private var packDelayMs = 0L

    @Before
    fun setUp() {
        PackManager.remove(context)
        PackManager.setAllowDirectNativeDownload(null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/pack.bin") { ex ->
            ex.sendResponseHeaders(200, pack.size.toLong())
            ex.responseBody.use { out ->
                for (i in pack.indices step 50_000) {
                    out.write(pack, i, minOf(50_000, pack.size - i))
                    out.flush()
                    Thread.sleep(packDelayMs)
                }
            }
        }
        server.start()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        PackManager.listeners.add(listener)
    }

    @After
    fun tearDown() {
        PackManager.listeners.remove(listener)
        server.stop(0)
    }

    private fun base() = "https://127.0.0.1:${server.address.port}"

    private fun serveManifest(json: String) {
        server.createContext("/manifest.json") { ex ->
            val body = json.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
    }

    private fun downloadUntilDone(): PackState {
        PackManager.download(context)
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            val last = states.lastOrNull()
            if (last != null && last !is PackDownloading) return last
            Thread.sleep(10)
        }
        throw AssertionError("download did not finish: $states")
    }

    @Test
    fun downloadReportsProgressThenReady() {
        val sha = MessageDigest.getInstance("SHA-256").digest(pack).joinToString("") { "%02x".format(it) }
        serveManifest("""{"url": "pack.bin", "sha256": "$sha"}""")
        PackManager.configure(context, "${base()}/manifest.json")
        assertEquals(PackNotInstalled, PackManager.status(context))

        assertEquals(PackReady, downloadUntilDone())
        val progress = states.filterIsInstance<PackDownloading>()
        assertTrue(progress.size >= 2)
        assertEquals(pack.size.toLong(), progress.last().bytesDone)
        assertEquals(1.0f, progress.last().progress)
        assertEquals(PackReady, PackManager.status(context))
        assertTrue(File(context.filesDir, "gravix_pack/pack.bin").readBytes().contentEquals(pack))
    }

    @Test
    fun failuresCarryTheirCode() {
        fun failure(manifestUrl: String?, manifest: String? = null): String {
            states.clear()
            manifest?.let { serveManifest(it) }
            if (manifestUrl != null) PackManager.configure(context, manifestUrl)
            return (downloadUntilDone() as PackFailed).code
        }
        context.getSharedPreferences("gravix_pack", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("E_NOT_CONFIGURED", failure(null))
        assertEquals("E_INSECURE_URL", failure("http://127.0.0.1:${server.address.port}/manifest.json"))
        assertEquals("E_HTTP", failure("${base()}/missing.json"))
        assertEquals("E_CHECKSUM", failure("${base()}/manifest.json", """{"url": "pack.bin", "sha256": "00"}"""))
        server.removeContext("/manifest.json")
        PackManager.setAllowDirectNativeDownload(false)
        assertEquals("E_NATIVE_NOT_ALLOWED", failure("${base()}/manifest.json", """{"url": "pack.bin", "native": true}"""))
        assertEquals(PackNotInstalled, PackManager.status(context))
    }

    @Test
    fun cancelAndRemoveLeaveNoPack() {
        serveManifest("""{"url": "pack.bin"}""")
        PackManager.configure(context, "${base()}/manifest.json")
        packDelayMs = 200
        val started = CountDownLatch(1)
        PackManager.listeners.add { if (it is PackDownloading) started.countDown() }
        PackManager.download(context)
        assertTrue(started.await(5, TimeUnit.SECONDS))
        PackManager.cancel()
        assertEquals(PackNotInstalled, downloadUntilDone())
        assertTrue(!File(context.filesDir, "gravix_pack/pack.bin.part").exists())

        packDelayMs = 0
        states.clear()
        assertEquals(PackReady, downloadUntilDone())
        PackManager.remove(context)
        assertEquals(PackNotInstalled, states.last())
        assertEquals(PackNotInstalled, PackManager.status(context))
    }

    companion object {
        /** A self-signed certificate for 127.0.0.1, trusted by the client side only in these tests. */
        val tls: SSLContext by lazy {
            val dir = createTempFile("pack-tls", "").apply { delete(); mkdirs() }
            val ks = File(dir, "ks.p12")
            val p = ProcessBuilder(
                "keytool", "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", ks.path, "-storepass", "secret", "-keypass", "secret",
            ).redirectErrorStream(true).start()
            p.inputStream.readBytes()
            check(p.waitFor() == 0)
            val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "secret".toCharArray()) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }
        }
    }
}
