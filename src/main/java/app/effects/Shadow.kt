package app.effects

/** What a posted helper runnable works on: its [task], the [handler] it runs on and the main handler. */
class Shadow(val task: Any?, val handler: Any?, val mainHandler: Any?)
