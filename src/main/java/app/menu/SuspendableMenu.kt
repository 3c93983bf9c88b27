/*
 * Adds a pair of calls to Menu for pausing and resuming item update notifications.
 */
package app.menu

import android.view.Menu

/** A menu that can hold back change notifications while it is rebuilt. */
interface SuspendableMenu : Menu {
    fun suspendItemUpdates()
    fun resumeItemUpdates()
}
