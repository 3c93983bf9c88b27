package app.effects

/**
 * Structured pipeline error with a [code] and a [message].
 */
class ErrorDetail(val code: String, val message: String) : BaseFailure()
