package app.effects

/**
 * Only bytes is kept as a property; source and contentSha256 are plain constructor parameters.
 */
class HashedContent(val bytes: ByteArray, source: FetchSource, contentSha256: String) : FetchResult()
