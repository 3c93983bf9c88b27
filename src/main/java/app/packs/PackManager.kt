/*
 * Keeps one downloadable pack on disk. configure stores the manifest URL, and download starts one
 * background thread. That thread fetches the manifest, streams the archive through SHA-256 into a
 * .part file, and renames the file into place. Each step publishes a PackState to every listener
 * on the downloading thread. While a job exists, status answers from the published state;
 * otherwise it checks whether the installed file is present. cancel interrupts the thread, and
 * runDownload always deletes the partial file, clears job and publishes a final state.
 */
package app.packs

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection

/**
 * The downloadable effects pack: a JSON manifest (`url`, optional `sha256`, optional `native`)
 * names one archive, which is fetched over HTTPS into `<filesDir>/gravix_pack/`. Every change of
 * state goes to [listeners].
 */
object PackManager {
    val listeners = CopyOnWriteArrayList<(PackState) -> Unit>()

    private const val PREFS = "gravix_pack"
    /**
     * Both null and true let native packs through; only an explicit false refuses them.
     */
    private var allowDirectNativeDownload: Boolean? = null

    @Volatile private var current: PackState? = null
    @Volatile private var job: Thread? = null

    private fun dir(context: Context) = File(context.filesDir, "gravix_pack")
    private fun installed(context: Context) = File(dir(context), "pack.bin")

    private fun publish(state: PackState) {
        current = state
        for (l in listeners) l(state)
    }

    /**
     * During a download the last published state is returned; when nothing has been published yet,
     * or no job runs, the answer comes from the installed file.
     */
    fun status(context: Context): PackState =
        current.takeIf { job != null } ?: if (installed(context).isFile) PackReady else PackNotInstalled

    fun configure(context: Context, manifestUrl: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("manifestUrl", manifestUrl).apply()
    }

    fun setAllowDirectNativeDownload(allow: Boolean?) {
        allowDirectNativeDownload = allow
    }

    /** Starts the download on a background thread; a running download is left alone. */
    @Synchronized
    fun download(context: Context) {
        // download and the reset of job in runDownload both lock this object, so two calls cannot
        // start two threads.
        if (job != null) return
        val app = context.applicationContext
        val t = Thread({ runDownload(app) }, "gravix-pack")
        job = t
        t.start()
    }

    /** Stops a running download; its partial file is deleted. */
    fun cancel() {
        job?.interrupt()
    }

    fun remove(context: Context) {
        cancel()
        // Waits up to three seconds for the thread to end before deleting the directory.
        job?.join(3000)
        dir(context).deleteRecursively()
        publish(PackNotInstalled)
    }

    private fun runDownload(context: Context) {
        val part = File(dir(context), "pack.bin.part")
        val end: PackState = try {
            val manifestUrl = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("manifestUrl", null)
                ?: throw PackException("E_NOT_CONFIGURED", "call packConfigure first")
            val manifest = JSONObject(String(fetch(URL(manifestUrl), null), Charsets.UTF_8))
            // A pack carrying native code is fetched only while direct native downloads are allowed.
            if (manifest.optBoolean("native", false) && allowDirectNativeDownload == false) {
                throw PackException("E_NATIVE_NOT_ALLOWED", "pack holds native code")
            }
            dir(context).mkdirs()
            // The archive URL is resolved against the manifest URL, so a relative path points
            // beside the manifest and an absolute one replaces it.
            val url = URL(URL(manifestUrl), manifest.getString("url"))
            val digest = MessageDigest.getInstance("SHA-256")
            part.outputStream().use { out -> fetch(url, out, digest) }
            // A missing or empty sha256 skips the check; the computed lowercase hex digest is
            // compared ignoring case.
            val want = manifest.optString("sha256", "")
            val got = digest.digest().joinToString("") { "%02x".format(it) }
            if (want.isNotEmpty() && !want.equals(got, ignoreCase = true)) {
                throw PackException("E_CHECKSUM", "sha256 mismatch")
            }
            if (!part.renameTo(installed(context))) throw PackException("E_IO", "cannot install pack")
            PackReady
        } catch (e: InterruptedException) {
            PackNotInstalled
        } catch (e: PackException) {
            PackFailed(e.code, e.message ?: e.code)
        } catch (e: Exception) {
            // Other exceptions count as a cancel too when the thread's interrupt flag is still
            // set.
            if (Thread.currentThread().isInterrupted) PackNotInstalled
            else PackFailed("E_DOWNLOAD", "${e.javaClass.simpleName}: ${e.message}")
        }
        part.delete()
        // A cancelled download leaves whatever was installed before.
        val state = if (end is PackNotInstalled && installed(context).isFile) PackReady else end
        // job is cleared before publishing, so a listener reacting to the final state can start a
        // new download.
        synchronized(this) { job = null }
        publish(state)
    }

    private fun fetch(url: URL, out: java.io.OutputStream?, digest: MessageDigest? = null): ByteArray {
        // The manifest and the archive must both use https; anything else fails with
        // E_INSECURE_URL before connecting.
        if (url.protocol != "https") throw PackException("E_INSECURE_URL", "pack URLs must use https")
        val conn = url.openConnection() as HttpsURLConnection
        try {
            conn.connectTimeout = 15000
            conn.readTimeout = 15000
            if (conn.responseCode != 200) throw PackException("E_HTTP", "HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            val sink = out ?: java.io.ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                while (true) {
                    // Thread.interrupted clears the flag as it checks it, so the cancel is carried
                    // on by the thrown InterruptedException.
                    if (Thread.interrupted()) throw InterruptedException()
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    digest?.update(buf, 0, n)
                    done += n
                    // Only the archive reports progress, not the manifest.
                    if (out != null) {
                        // contentLengthLong is -1 when the server sends no length, and progress
                        // then stays 0; otherwise 5 MiB of 20 MiB reports 0.25.
                        val progress = if (total > 0) done.toFloat() / total else 0f
                        publish(PackDownloading(progress, done, total))
                    }
                }
            }
            // Without an output stream the bytes gathered in memory are returned, as for the
            // manifest; when writing to a file the result is empty.
            return (sink as? java.io.ByteArrayOutputStream)?.toByteArray() ?: ByteArray(0)
        } finally {
            conn.disconnect()
        }
    }

    private class PackException(val code: String, message: String) : Exception(message)
}
