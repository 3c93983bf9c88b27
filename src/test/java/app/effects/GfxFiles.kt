/*
 * Builds test fixtures in memory: .gfx archives with the manifest as the first entry, minimal
 * one-colour PNGs, GLB files with only a JSON chunk, and a local HTTPS server. The archive, PNG
 * and GLB builders return plain byte arrays for loaders to read. httpsServer generates a
 * certificate with keytool and makes every HTTPS connection in the JVM trust it. Tests should
 * therefore start that server before making HTTPS requests to it.
 */
package app.effects

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DeflaterOutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Builds .gfx documents for tests: STORED entries, ISO-8859-1 names (no UTF-8 flag), no comment. */
object GfxFiles {
    fun gfx(manifest: String, vararg extra: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out, Charsets.ISO_8859_1).use { zip ->
            for ((name, data) in listOf("manifest.json" to manifest.toByteArray()) + extra) {
                val e = ZipEntry(name)
                // STORED entries need size, compressed size and CRC set before putNextEntry, or
                // ZipOutputStream throws a ZipException.
                e.method = ZipEntry.STORED; e.size = data.size.toLong(); e.compressedSize = e.size
                e.crc = CRC32().also { it.update(data) }.value
                zip.putNextEntry(e); zip.write(data); zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun manifest(version: Int, body: String = "") =
        """{"format":"gfx","formatVersion":$version,"id":"t$version","name":"Test"${if (body.isEmpty()) "" else ",$body"}}"""

    /** An 8-bit PNG, all pixels one grey; colour type 6 is RGBA, 2 is RGB. */
    fun png(width: Int, height: Int, colourType: Int = 6): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        // A PNG chunk is the body length, the type, the body, and a CRC over the type and body.
        fun chunk(type: String, body: ByteArray) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            data.writeInt(body.size); data.write(type.toByteArray()); data.write(body); data.writeInt(crc.value.toInt())
        }
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        // IHDR is 13 bytes: width, height, bit depth 8, colour type, then compression, filter and
        // interlace, each 0.
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(colourType.toByte()).put(0).put(0).put(0).array())
        val raw = ByteArrayOutputStream()
        // Each row is filter byte 0 followed by width × 4 bytes of 0x80, or width × 3 for any
        // other colour type. All rows are deflated into one IDAT.
        DeflaterOutputStream(raw).use { z -> repeat(height) { z.write(0); z.write(ByteArray(width * if (colourType == 6) 4 else 3) { 0x80.toByte() }) } }
        chunk("IDAT", raw.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /** A GLB holding only a JSON chunk. */
    fun glb(json: String): ByteArray {
        // padEnd pads with spaces to a multiple of 4 characters: 5 characters become 8.
        val text = json.padEnd((json.length + 3) / 4 * 4).toByteArray()
        // The total length is a 12-byte header plus an 8-byte chunk header (20) plus the padded
        // JSON.
        return ByteBuffer.allocate(20 + text.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x46546C67).putInt(2).putInt(20 + text.size).putInt(text.size).putInt(0x4E4F534A).put(text).array()
    }

    /**
     * An HTTPS server on 127.0.0.1 with a self-signed certificate made by the JDK's keytool;
     * HTTPS connections of this process trust it.
     */
    fun httpsServer(handle: (HttpExchange) -> Unit): HttpsServer {
        // The temp file is deleted so that keytool creates a new keystore at that path.
        val store = File.createTempFile("looks", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // The address in the SAN lets hostname checks pass for 127.0.0.1. The certificate is valid
        // for two days.
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start()
        // If keytool fails, the check message is keytool's combined output.
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS")
        // The same keystore supplies both the key and the trust anchors, so the self-signed
        // certificate is trusted.
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(ks) }.trustManagers, null)
        // This replaces the default SSL socket factory for every HttpsURLConnection made later in
        // this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        // Port 0 lets the system choose a free port. Callers read it from the server's address.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            // Each exchange is closed after the handler returns.
            createContext("/") { ex -> handle(ex); ex.close() }
            start()
        }
    }
}
