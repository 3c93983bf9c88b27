/*
 * A FrameLayout with a slot for the player's TextureView, null while none is held.
 */
package app.player

import android.content.Context
import android.view.TextureView
import android.widget.FrameLayout

/** Holds the player's [textureView] until the player is detached. */
class PlayerContainer(context: Context) : FrameLayout(context) {
    var textureView: TextureView? = null
}
