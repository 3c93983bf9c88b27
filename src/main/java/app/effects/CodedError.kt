package app.effects

/**
 * Error that carries a [code] plus a human-readable [message].
 */
class CodedError(val code: String, val message: String) : Errors()
