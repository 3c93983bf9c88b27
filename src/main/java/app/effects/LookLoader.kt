/*
 * Turns look sources into FaceMeshUtils results, and loads or prefetches batches of looks on a
 * background executor. resolveSource dispatches on the payload type: built-in preset, asset, file,
 * raw bytes, or a network key fetched through a lazily created shared disk cache. That cache keeps
 * a download only when it parses as a manifest. Missing sources and network use on the main thread
 * come back as CodedError values instead of exceptions. Batch methods drop duplicates, count
 * completions atomically, and let the last worker post one ordered result map to the main thread.
 */
package app.effects

import android.content.Context
import android.os.Looper
import app.analytics.PendingCall
import app.gfx.loader.GfxLoader
import com.gravix.effects.GfxException
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object LookLoader {
    /**
     * Volatile so the unlocked first read in getCache sees a fully published instance.
     */
    @Volatile private var cache: CachedDownloader? = null
    private val mainHandler by lazy(MainHandlerFactory)
    private val executor by lazy(ThreadPoolFactory)

    fun loadLook(context: Context, preset: String): FaceMeshUtils =
        PresetLoader.loadBuiltInPreset(context, preset)

    @Throws(IOException::class)
    fun resolveSource(context: Context, source: FaceMeshUtils): FaceMeshUtils =
        when (source) {
            is TextPayload -> PresetLoader.loadBuiltInPreset(context, source.text)
            is TextSource -> {
                // An asset that cannot be opened is reported as E_NOT_FOUND instead of being thrown
                val stream = try { context.assets.open(source.text) } catch (e: IOException) { null }
                // use closes the asset stream after loading, even if loading throws.
                if (stream == null) CodedError("E_NOT_FOUND", "no such look: ${source.text}")
                else stream.use { GfxLoader.loadFromStream(context, it) }
            }
            is FilePayload ->
                if (source.file.isFile) GfxLoader.loadFromFile(context, source.file)
                else CodedError("E_NOT_FOUND", "no such look: ${source.file.path}")
            is BytesPayload -> GfxLoader.loadFromBytes(context, source.bytes)
            is KeyValuePayload ->
                if (Looper.myLooper() == Looper.getMainLooper())
                    // The network fetch blocks, so it is refused on the main looper. Other sources
                    // are still loaded on the calling thread.
                    CodedError("E_MAIN_THREAD", "network I/O is not allowed on the main thread; use the callback overload")
                else when (val r = getCache(context).fetch(source.key, source.value)) {
                    is HashedContent -> GfxLoader.loadFromBytes(context, r.bytes)
                    is ErrorDetail -> CodedError(r.errorCode, r.errorMessage)
                }
            else -> throw NoWhenBranchMatchedException()
        }

    fun loadLooks(context: Context, presets: List<String>, cb: PendingCall) {
        // Workers capture only the application context, not the caller's context.
        val ctx = context.applicationContext
        // Duplicates are dropped so the counter matches the task count. ["a","b","a"] starts 2
        // tasks.
        val list = presets.distinct()
        val results = ConcurrentHashMap<String, String>()
        val remaining = AtomicInteger(list.size)
        // With no tasks no worker would reach zero, so the empty result is delivered directly.
        if (list.isEmpty()) {
            deliverResults(cb, list, results); return
        }
        for (p in list) {
            executor.execute {
                run {
                    // The loaded look is discarded and only success is recorded. A failure stores
                    // "" because ConcurrentHashMap cannot hold null.
                    results[p] = runCatching { loadLook(ctx, p); p }.getOrDefault("")
                    // Each worker stores its result before decrementing, so exactly one worker
                    // sees 0, and it sees every result.
                    if (remaining.decrementAndGet() == 0) deliverResults(cb, list, results)
                }
            }
        }
    }

    /** loadLooks for URLs (prefetchLooks): each is downloaded into the look cache; a failed download reports null. */
    fun prefetch(context: Context, urls: List<String>, cb: PendingCall) {
        val ctx = context.applicationContext
        val list = urls.distinct()
        val results = ConcurrentHashMap<String, String>()
        val remaining = AtomicInteger(list.size)
        if (list.isEmpty()) { deliverResults(cb, list, results); return }
        for (u in list) executor.execute {
            // Only HashedContent counts as success. An ErrorDetail or a thrown exception records
            // "".
            results[u] = runCatching { if (getCache(ctx).fetch(u, null) is HashedContent) u else "" }.getOrDefault("")
            if (remaining.decrementAndGet() == 0) deliverResults(cb, list, results)
        }
    }

    /**
     * associateWith keeps the caller's order, and an empty or absent entry becomes null.
     */
    private fun deliverResults(cb: PendingCall, ordered: List<String>, results: ConcurrentHashMap<String, String>) =
        mainHandler.post(TaskRunner(0, cb, ordered.associateWith { results[it]?.ifEmpty { null } }))

    internal fun getCache(context: Context): CachedDownloader = run {
        // Double-checked locking: only the first caller creates the cache, using its application
        // context.
        cache ?: synchronized(LookLoader) {
            cache ?: run {
                val appContext = context.applicationContext
                // The validator returns null to accept a download or an ErrorDetail to reject it.
                CachedDownloader(File(appContext.cacheDir, "gravix_looks"), { EffectConfig.lock.maxLookBytes(appContext) }, { bytes ->
                    // A download is kept only when it is a valid look.
                    try { ConfigValidator.parseManifest(bytes, EffectConfig.lock.parseOptions(appContext)); null }
                    catch (e: GfxException) { ErrorDetail(e.code, e.message ?: e.code) }
                }).also {
                    cache = it
                }
            }
        }
    }.apply {
        // apply runs on every getCache call, so these limits are reassigned each time: 50 MiB
        // (52,428,800 bytes), a 10 s connect timeout and a 15 s read timeout.
        maxCacheBytes = 50L * 1024 * 1024
        connectTimeoutMs = 10_000
        readTimeoutMs = 15_000
    }
}
