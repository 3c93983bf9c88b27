/*
 * Holds the surface callback and an attached flag that only detach can change, from true to false.
 */
package app.camera

import android.view.Surface
import java.util.function.Consumer

/** Where the preview draws: [surfaceCallback] gets the surface, or null once it is gone. */
class PreviewOutput(val surfaceCallback: Consumer<Surface?>) {
    var attached = true
        private set

    fun detach() {
        attached = false
    }
}
