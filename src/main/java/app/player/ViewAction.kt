package app.player

/**
 * Action bound to a [PlayerView]; `idx` selects what [invoke] does:
 * 0 creates a [CallbackForwarder], anything else removes all child views.
 */
class ViewAction(val view: PlayerView, val idx: Int) : () -> Any {

    override fun invoke(): Any = when (idx) {
        0 -> CallbackForwarder(this)
        else -> {
            view.removeAllViews()
            // Returns Unit so both branches yield a value of type Any.
            Unit
        }
    }
}
