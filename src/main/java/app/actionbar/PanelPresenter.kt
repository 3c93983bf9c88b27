/*
 * Keeps a window callback and the menu it was given; menu() returns that same instance.
 */
package app.actionbar

import android.view.Menu
import android.view.Window

/** Builds the toolbar's options menu through the window [callback]. */
class PanelPresenter(val callback: Window.Callback, private val menu: Menu) {
    fun menu(): Menu = menu
}
