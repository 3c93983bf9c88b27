/*
 * Builds the device description string once, when the object is first loaded.
 */
package app.common

import android.os.Build

object PlatformInfo {
    /** Device and OS, for event reports. */
    @JvmField
    val description: String = "${Build.MANUFACTURER} ${Build.MODEL} ${Build.DEVICE} API ${Build.VERSION.SDK_INT}"
}
