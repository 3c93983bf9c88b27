/*
 * Groups one layer's blend, opacity, optional bitmap, trigger strings and delay as read-only
 * properties.
 */
package app.effects

import android.graphics.Bitmap

class LayerParams(
    val blend: String,
    val opacity: Float,
    val bitmap: Bitmap?,
    val triggerEvent: String,
    val triggerAction: String,
    val triggerInitial: String,
    val delay: Float,
)
