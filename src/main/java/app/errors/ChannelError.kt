package app.errors

/** An error sent to Dart with its [code]. */
class ChannelError(val code: String, override val message: String?, val details: Any? = null) : Throwable(message)
