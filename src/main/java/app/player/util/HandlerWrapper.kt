package app.player.util

import android.os.Handler

/** The handler of the thread a player runs on. */
class HandlerWrapper(val handler: Handler)
