package app.camera2

/** An exception that carries an error code. */
internal class CodedException(val code: String, msg: String) : Exception(msg)
