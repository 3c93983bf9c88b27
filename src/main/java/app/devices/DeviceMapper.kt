/*
 * Converts one AudioDeviceInfo into a HashMap keyed by the names Dart reads; address is filled
 * only on API 28 and up and is null below that.
 */
package app.devices

import android.media.AudioDeviceInfo
import android.os.Build

/** Audio devices as the maps Dart reads. */
object DeviceMapper {
    /**
     * productName becomes a String, and the int arrays go in as they are.
     */
    fun toMap(device: AudioDeviceInfo): Any = hashMapOf<String, Any?>(
        "id" to device.id,
        "productName" to device.productName?.toString(),
        "address" to if (Build.VERSION.SDK_INT >= 28) device.address else null,
        "isSource" to device.isSource,
        "isSink" to device.isSink,
        "sampleRates" to device.sampleRates,
        "channelMasks" to device.channelMasks,
        "channelIndexMasks" to device.channelIndexMasks,
        "channelCounts" to device.channelCounts,
        "encodings" to device.encodings,
        "type" to device.type,
    )
}
