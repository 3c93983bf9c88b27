/*
 * Holds the audio track name and a null-tolerant membership test over AudioDeviceInfo arrays,
 * which compares devices with equals.
 */
package app.common

import android.media.AudioDeviceInfo

object Constants {
    /** Track name of the app's audio session. */
    const val NAME = "gravix_audio"

    // A null device is in no array.
    fun containsDevice(devices: Array<out AudioDeviceInfo>, device: AudioDeviceInfo?): Boolean =
        device != null && devices.contains(device)
}
