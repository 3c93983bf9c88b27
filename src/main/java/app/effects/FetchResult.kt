package app.effects

/** A look download: [HashedContent] (bytes) or [ErrorDetail] (code and message). */
sealed class FetchResult

/** Where fetched bytes came from. */
enum class FetchSource { CACHE_PINNED, NETWORK, REVALIDATED, CACHE_FALLBACK }
