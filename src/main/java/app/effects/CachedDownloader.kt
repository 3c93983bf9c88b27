package app.effects

import com.google.android.gms.internal.auth.d0_2
import com.gravix.effects.ByteLimitException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * Disk cache plus conditional fetch.
 * Entries are `<sha256(url)>.gfx` plus a `.meta` sidecar with
 * validators, timestamps, and the body hash, evicted oldest-used-first
 * past [maxCacheBytes]. An unpinned download falls back to a cached body
 * when the network fails.
 */
internal class CachedDownloader(
    /** Directory holding the GFX files and metadata sidecars. */
    internal val cacheDir: File,
    /** Returns the current per-file size cap in bytes. */
    private val maxBytesProvider: () -> Int,
    /** Shape check, returning an error envelope or null. */
    private val validator: (ByteArray) -> ErrorDetail?,
) {
  private val clock: CurrentTimeMillisFunction = CurrentTimeMillisFunction

  /** Cache size cap in bytes. */
  @Volatile
  var maxCacheBytes: Long = 50L * 1024 * 1024

  /** Connect timeout in milliseconds. */
  @Volatile
  var connectTimeoutMs: Int = 10_000

  /** Read timeout in milliseconds. */
  @Volatile
  var readTimeoutMs: Int = 15_000

  /** Redirect cap while following Location headers manually. */
  @Volatile
  var maxRedirects: Int = 5

  /** User-Agent header sent with every request. */
  @Volatile
  var userAgent: String = "SampleFx/1.4.0"

  /** Guards every read and write of the cache directory. */
  internal val lock = Any()

  /**
   * Download `urlString`, validate, and cache the body.
   *
   * @param pinnedSha256 expected sha256 in lowercase hex; null skips pinning
   * @return a HashedContent or an error envelope
   */
  fun download(urlString: String, pinnedSha256: String?): FetchResult {
    if (pinnedSha256 != null && !sha256Pattern.matches(pinnedSha256))
        return ErrorDetail(
            "E_CHECKSUM",
            "sha256 must be 64 hex characters",
        )
    val firstUrl =
        try {
          URL(urlString)
        } catch (_: MalformedURLException) {
          return ErrorDetail("E_BAD_URL", "not a URL: $urlString")
        }
    // The scheme is checked before the cache is read, so an http URL is refused even when a cached
    // body exists.
    checkScheme(firstUrl)?.let { return it }

    // The key is the hash of the exact URL string, so two spellings of the same resource get
    // separate entries.
    val urlHash = sha256Hex(urlString.toByteArray(Charsets.UTF_8))
    val cached = synchronized(lock) { readEntry(urlHash) }
    val storedHash = (cached?.c as Properties?)?.getProperty("contentSha256")

    // Serving without the network is allowed here because readEntry only returns bodies that still
    // hash to their stored contentSha256.
    if (pinnedSha256 != null && cached != null && storedHash == pinnedSha256) {
      synchronized(lock) { touch(urlHash, conn = null) }
      return HashedContent(cached.b as ByteArray, FetchSource.CACHE_PINNED, pinnedSha256)
    }
    // A pinned download never falls back to a cached body.
    val fallback = if (pinnedSha256 == null) cached else null

    var url = firstUrl
    var redirects = 0
    while (true) {
      val conn =
          try {
            url.openConnection() as HttpURLConnection
          } catch (e: IOException) {
            return fallbackToCache(
                fallback,
                storedHash,
                urlHash,
                ErrorDetail("E_NETWORK", "${e::class.java.simpleName}: ${e.message}"),
            )
          } catch (e: LinkageError) {
            return fallbackToCache(
                fallback,
                storedHash,
                urlHash,
                ErrorDetail("E_NETWORK", "${e::class.java.simpleName}: ${e.message}"),
            )
          }
      val response =
          try {
            // Redirects are followed by hand so that every hop passes checkScheme and counts
            // against maxRedirects.
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            // Identity encoding keeps Content-Length and the streamed bytes equal to the body that
            // is hashed and stored.
            conn.setRequestProperty("Accept-Encoding", "identity")
            conn.setRequestProperty("User-Agent", userAgent)
            // Only an entry that may be served is revalidated, so a pinned download whose cached
            // body misses the pin gets the full body to check.
            (fallback?.c as Properties?)?.getProperty("etag")?.let {
              conn.setRequestProperty("If-None-Match", it)
            }
            (fallback?.c as Properties?)?.getProperty("lastModified")?.let {
              conn.setRequestProperty("If-Modified-Since", it)
            }
            // Only an IOException from responseCode falls back to the cache. Anything else thrown
            // while configuring is rethrown after disconnecting.
            try {
              conn.responseCode
            } catch (e: IOException) {
              conn.disconnect()
              return fallbackToCache(
                  fallback,
                  storedHash,
                  urlHash,
                  ErrorDetail("E_NETWORK", "${e::class.java.simpleName}: ${e.message}"),
              )
            }
          } catch (e: Throwable) {
            conn.disconnect()
            throw e
          }
      if (response in redirectCodes) {
        val location = conn.getHeaderField("Location")
        conn.disconnect()
        if (location == null)
            return ErrorDetail("E_HTTP_$response", "redirect without a Location")
        // With maxRedirects 5, hops one to five are followed and the sixth redirect fails.
        if (++redirects > maxRedirects)
            return fallbackToCache(
                fallback,
                storedHash,
                urlHash,
                ErrorDetail("E_NETWORK", "more than $maxRedirects redirects"),
            )
        val next =
            try {
              URL(url, location)
            } catch (_: MalformedURLException) {
              return ErrorDetail("E_BAD_URL", "bad redirect: $location")
            }
        checkScheme(next)?.let {
          return it
        }
        url = next
        continue
      }
      try {
        if (response == HttpURLConnection.HTTP_OK) {
          val maxBytes = maxBytesProvider()
          val contentLength = conn.getHeaderField("Content-Length")?.toLongOrNull()
          // A missing or non-numeric Content-Length skips this check. The streamed cap in readBody
          // still applies.
          if (contentLength != null && contentLength > maxBytes)
              return ErrorDetail(
                  "E_TOO_LARGE",
                  "Content-Length $contentLength is over the $maxBytes-byte cap",
              )
          val body =
              try {
                readBody(conn, maxBytes)
              } catch (_: ByteLimitException) {
                return ErrorDetail("E_TOO_LARGE", "body is larger than the $maxBytes-byte cap")
              } catch (e: IOException) {
                return fallbackToCache(
                    fallback,
                    storedHash,
                    urlHash,
                    ErrorDetail("E_NETWORK", "${e::class.java.simpleName}: ${e.message}"),
                )
              }
          val contentSha256 = sha256Hex(body)
          // The pin and the validator are both checked before store, so a rejected body never
          // reaches the disk.
          if (pinnedSha256 != null && contentSha256 != pinnedSha256)
              return ErrorDetail(
                  "E_CHECKSUM",
                  "downloaded file hashes to $contentSha256, pinned $pinnedSha256",
              )
          validator(body)?.let {
            return it
          }
          // Store and trim share one lock hold, so no other cache operation sees the new entry
          // before eviction. keepHash stops the fresh entry from being evicted.
          synchronized(lock) {
            store(urlHash, urlString, body, contentSha256, conn)
            trimCache(keepHash = urlHash)
          }
          return HashedContent(body, FetchSource.NETWORK, contentSha256)
        }
        // A 304 without a servable cached entry falls through to the E_HTTP_304 error. storedHash
        // is non-null here because readEntry only returns entries whose stored hash matched the
        // body.
        if (response == HttpURLConnection.HTTP_NOT_MODIFIED && fallback != null) {
          synchronized(lock) { touch(urlHash, conn = conn) }
          return HashedContent(fallback.b as ByteArray, FetchSource.REVALIDATED, storedHash!!)
        }
        // Only 5xx answers fall back to the cache. 4xx answers return their error even when a
        // cached body exists.
        if (response >= 500)
            return fallbackToCache(
                fallback,
                storedHash,
                urlHash,
                ErrorDetail("E_HTTP_$response", "server answered $response"),
            )
        return ErrorDetail("E_HTTP_$response", "server answered $response")
      } finally {
        conn.disconnect()
      }
    }
  }

  /**
   * Serve the cached body of [entry] after a failed fetch, marking it as used.
   * Without an entry, [error] is returned.
   */
  private fun fallbackToCache(
      entry: d0_2?,
      storedHash: String?,
      urlHash: String,
      error: ErrorDetail,
  ): FetchResult {
    if (entry != null) {
      synchronized(lock) { touch(urlHash, conn = null) }
      // storedHash is non-null whenever entry is, for the same reason as after a 304.
      return HashedContent(entry.b as ByteArray, FetchSource.CACHE_FALLBACK, storedHash!!)
    }
    return error
  }

  /** The current cache plus its per-entry metadata. */
  internal fun listCacheEntries(): ArrayList<CacheEntryInfo> {
    val files = cacheDir.listFiles(GfxFileFilter()) ?: emptyArray()
    val result = ArrayList<CacheEntryInfo>()
    // Each listed file is taken as a sidecar. Pairs whose body file is missing are skipped.
    for (meta in files) {
      val urlHash = meta.name.removeSuffix(".meta")
      val data = dataFile(urlHash)
      if (!data.isFile) continue
      val props = Properties()
      // An unreadable sidecar or missing timestamp counts as never used.
      val lastUsed =
          try {
            meta.inputStream().use { props.load(it) }
            props.getProperty("lastUsedMs")?.toLongOrNull() ?: 0L
          } catch (_: IOException) {
            0L
          }
      // The size counts only the body file, not its sidecar.
      result += CacheEntryInfo(urlHash, data.length(), lastUsed)
    }
    return result
  }

  /**
   * Evict oldest-used entries until the cache fits the
   * cap. The entry that was just stored is never a victim.
   */
  private fun trimCache(keepHash: String) {
    val entries = listCacheEntries()
    var total = entries.sumOf { it.sizeBytes }
    // Least recently used entries go first, and zero timestamps sort before all others. Example:
    // with a 50 MiB cap and 52 MiB total, dropping a 3 MiB entry leaves 49 MiB and the loop stops.
    for (e in entries.sortedBy { it.lastUsedMs }) {
      if (total <= maxCacheBytes) break
      // The kept entry is skipped, so the total can stay over the cap when that entry alone
      // exceeds it.
      if (e.urlHash == keepHash) continue
      dataFile(e.urlHash).delete()
      metaFile(e.urlHash).delete()
      total -= e.sizeBytes
    }
  }

  /**
   * Write the body and metadata atomically (tmp file plus rename), body
   * first: a crash between the two renames leaves a complete body with
   * its old (or no) metadata, and 'contentSha256' is the integrity
   * gate on every read.
   *
   * @param urlHash cache key derived from the request url
   * @param url the original request url, for the sidecar
   * @param body the bytes downloaded from the network
   * @param contentSha256 the content hash of [body]
   * @param conn the HTTP connection, for response headers
   */
  private fun store(
      urlHash: String,
      url: String,
      body: ByteArray,
      contentSha256: String,
      conn: HttpURLConnection,
  ) {
    cacheDir.mkdirs()
    val now = clock()
    val meta = Properties()
    meta.setProperty("url", url)
    conn.getHeaderField("ETag")?.let { meta.setProperty("etag", it) }
    conn.getHeaderField("Last-Modified")?.let {
      meta.setProperty("lastModified", it)
    }
    meta.setProperty("fetchedAtMs", now.toString())
    meta.setProperty("lastUsedMs", now.toString())
    meta.setProperty("contentSha256", contentSha256)
    meta.setProperty("size", body.size.toString())
    val data = dataFile(urlHash)
    val tmpData = java.io.File(data.parentFile, "${data.name}.tmp")
    tmpData.writeBytes(body)
    // File.renameTo may fail when the target exists, so the target is deleted and the rename
    // retried once.
    if (!tmpData.renameTo(data)) {
      data.delete()
      if (!tmpData.renameTo(data)) {
        tmpData.delete()
        throw IOException("could not write $data")
      }
    }
    val metaFile = metaFile(urlHash)
    val tmpMeta = java.io.File(metaFile.parentFile, "${metaFile.name}.tmp")
    tmpMeta.outputStream().use { meta.store(it, null) }
    if (!tmpMeta.renameTo(metaFile)) {
      metaFile.delete()
      if (!tmpMeta.renameTo(metaFile)) {
        tmpMeta.delete()
        throw IOException("could not write $metaFile")
      }
    }
  }

  /**
   * Bump 'lastUsedMs' for an LRU touch on cache hit, storing the
   * validators of a 304 response.
   *
   * @param urlHash cache key whose metadata to update
   * @param conn the 304 response to read validators from, or null
   */
  private fun touch(urlHash: String, conn: HttpURLConnection?) {
    val meta = metaFile(urlHash)
    val props = Properties()
    try {
      meta.inputStream().use { props.load(it) }
    } catch (_: IOException) {
      // A missing or unreadable sidecar leaves the entry untouched.
      return
    }
    val now = clock()
    props.setProperty("lastUsedMs", now.toString())
    // A 304 response may carry new validators, so they replace the stored ones.
    if (conn != null) {
      props.setProperty("fetchedAtMs", now.toString())
      conn.getHeaderField("ETag")?.let { props.setProperty("etag", it) }
      conn.getHeaderField("Last-Modified")?.let {
        props.setProperty("lastModified", it)
      }
    }
    val tmp = java.io.File(meta.parentFile, "${meta.name}.tmp")
    tmp.outputStream().use { props.store(it, null) }
    if (!tmp.renameTo(meta)) {
      meta.delete()
      if (!tmp.renameTo(meta)) {
        tmp.delete()
        throw IOException("could not write $meta")
      }
    }
  }

  /**
   * Coalesces concurrent downloads of the same (url, pinnedSha256): callers arriving while a
   * fetch is in flight wait on its result. Different keys never interact.
   */
  private val inFlight = ConcurrentHashMap<String, FutureTask<FetchResult>>()

  /**
   * Download [url], sharing one in-flight download between concurrent callers.
   * The expected hash is trimmed and lowercased before use.
   *
   * @param url url to fetch
   */
  fun fetch(url: String, expectedSha256: String?): FetchResult {
    // Normalizing lets " ABC…" and "abc…" share one key and pass sha256Pattern.
    val normalizedSha256 = expectedSha256?.trim()?.lowercase(Locale.ROOT)?.ifEmpty { null }
    // A null hash and a blank hash both produce the unpinned key.
    val key = url + '\n' + (normalizedSha256 ?: "")
    val task = FutureTask { download(url, normalizedSha256) }
    // Only the caller whose task wins putIfAbsent runs it on its own thread. Every other caller
    // blocks in get on the winner.
    val winner = inFlight.putIfAbsent(key, task) ?: task
    if (winner === task) {
      try {
        task.run()
      } finally {
        inFlight.remove(key, task) // completed: later callers start a fresh download
      }
    }
    return try {
      // FutureTask captures anything download throws, and get rethrows it wrapped in
      // ExecutionException.
      winner.get()
    } catch (e: ExecutionException) {
      ErrorDetail(
          "E_INTERNAL",
          "${e.cause?.javaClass?.simpleName}: ${e.cause?.message}",
      )
    } catch (_: InterruptedException) {
      // The interrupt flag is restored so callers further up can still see it.
      Thread.currentThread().interrupt()
      ErrorDetail("E_INTERRUPTED", "interrupted while waiting for $url")
    }
  }

  /** Cache body file for a url hash. */
  private fun dataFile(urlHash: String) = java.io.File(cacheDir, "$urlHash.gfx")

  /** Metadata sidecar file for a url hash. */
  private fun metaFile(urlHash: String) = java.io.File(cacheDir, "$urlHash.meta")

  /**
   * Load a cache entry, rejecting one whose body no longer matches its recorded hash: that
   * entry is deleted and treated as missing.
   *
   * @param urlHash cache key to read
   * @return the entry, or null when missing or damaged
   */
  private fun readEntry(urlHash: String): d0_2? {
    val data = dataFile(urlHash)
    val meta = metaFile(urlHash)
    if (!data.isFile || !meta.isFile) return null
    try {
      val props = Properties()
      meta.inputStream().use { props.load(it) }
      val body = data.readBytes()
      // A missing contentSha256 never matches, so the pair is deleted.
      if (sha256Hex(body) == props.getProperty("contentSha256"))
          return d0_2(urlHash, body, props)
    } catch (_: IOException) {}
    // Unreadable or mismatched pair: delete it.
    dataFile(urlHash).delete()
    metaFile(urlHash).delete()
    return null
  }

  companion object {
    /** HTTP status codes followed as redirects. */
    val redirectCodes = setOf(301, 302, 303, 307, 308)

    /** A sha256 in lowercase hex. */
    val sha256Pattern = Regex("^[0-9a-f]{64}$")

    /** Returns an error unless [url] uses https. */
    fun checkScheme(url: URL): ErrorDetail? {
      val scheme = url.protocol.lowercase(Locale.ROOT)
      if (scheme == "https") return null
      if (scheme == "http")
          return ErrorDetail(
              "E_INSECURE_URL",
              "http:// is refused (HTTPS only; set allowHttp for local testing): $url",
          )
      return ErrorDetail("E_INSECURE_URL", "unsupported scheme \"${url.protocol}\": $url")
    }

    /** Reads the response body, throwing [ByteLimitException] once it passes [limit] bytes. */
    fun readBody(conn: HttpURLConnection, limit: Int): ByteArray {
      val out = ByteArrayOutputStream()
      val buffer = ByteArray(16384)
      conn.inputStream.use { input ->
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          out.write(buffer, 0, read)
          // The check runs after each write: exactly limit bytes pass and limit + 1 throws. The
          // buffer can briefly hold up to 16383 bytes past the cap.
          if (out.size() > limit) throw ByteLimitException()
        }
      }
      return out.toByteArray()
    }
  }
}
