/*
 * Accepts a key that any entry holds, or "reveal" in stylize mode when revealAllowed is set.
 */
package app.effects

class RevealKeyFilter(
    val revealAllowed: Boolean,
    val mode: String,
    val entries: List<Slot>
) :
    (String) -> Boolean {
  override fun invoke(key: String): Boolean {
    return if (revealAllowed && mode == "stylize" && key == "reveal") true
    else entries.any { it.key == key }
  }
}
