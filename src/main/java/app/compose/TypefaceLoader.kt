/*
 * Single-method callback interface, usable as a Kotlin lambda, that takes the loaded Typeface.
 */
package app.compose

import android.graphics.Typeface

/** Receives a typeface once it is loaded. */
fun interface TypefaceLoader {
    fun onLoaded(typeface: Typeface)
}
