package app.effects

/**
 * Structured pipeline error with an [errorCode] and an [errorMessage].
 */
class ErrorDetail(val errorCode: String, val errorMessage: String) : FetchResult()
