/*
 * Widens drawableStateChanged to public so outside code can call it, and keeps the posted runnable
 * in a field.
 */
package app.widget

import android.content.Context
import android.widget.ListView

/** A list whose pressed state is refreshed by a posted runnable ([pendingRunnable]). */
open class TouchTarget(context: Context) : ListView(context) {
    var pendingRunnable: Runnable? = null

    public override fun drawableStateChanged() {
        super.drawableStateChanged()
    }
}
