package app.effects

/**
 * Error that carries an [errorCode] plus a human-readable [errorMessage].
 */
class CodedError(val errorCode: String, val errorMessage: String) : Errors()
