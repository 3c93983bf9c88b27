/*
 * Reacts to audio devices being plugged in or removed, doing one of three jobs chosen by kind,
 * with target cast to the type that job needs. Kind 0 re-resolves a RouteInfo's route after each
 * change. Kind 1 keeps an AudioRouter's list of input devices and turns Bluetooth SCO on or off to
 * match it. Any other kind forwards the changed devices as maps to an EventSink. A kind that does
 * not match its target's type fails with a ClassCastException on the first callback.
 */
package app.audio

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import app.router.AudioRouter
import app.devices.DeviceMapper
import app.common.Constants
import app.events.EventSink

internal class AudioDeviceListener(val target: Any, val kind: Int) : AudioDeviceCallback() {

    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
        when (kind) {
            0 -> {
                val info = target as RouteInfo
                info.update(RouteFactory.resolve(info.context, info.attributes, info.device))
            }
            1 -> {
                // Start SCO once a Bluetooth SCO input is present.
                val router = target as AudioRouter
                // Only source devices are tracked, excluding telephony, remote submix and echo reference.
                router.devices.addAll(addedDevices.asIterable().filter { it.isSource && it.type != AudioDeviceInfo.TYPE_TELEPHONY && it.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX && it.type != AudioDeviceInfo.TYPE_ECHO_REFERENCE })
                val devices = router.devices
                // The scan covers every tracked device, not only the new ones, so an SCO input
                // that was already present still starts SCO if SCO is off and available off-call.
                if (devices != null && !devices.isEmpty()) {
                    for (device in devices) {
                        if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            val audioManager = router.audioManager
                            if (audioManager.isBluetoothScoAvailableOffCall && !audioManager.isBluetoothScoOn) {
                                audioManager.startBluetoothSco()
                            }
                            // The loop stops at the first SCO device whether or not SCO was
                            // started, since one is enough.
                            break
                        }
                    }
                }
            }
            else -> {
                val sink = target as EventSink
                val arrayList = ArrayList<Any>(addedDevices.size)
                for (deviceInfo in addedDevices) {
                    // Each device becomes one map, and the list goes out under the callback's
                    // name; two added devices give one onAudioDevicesAdded event holding two maps.
                    arrayList.add(DeviceMapper.toMap(deviceInfo))
                }
                sink.send("onAudioDevicesAdded", arrayList)
            }
        }
    }

    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
        when (kind) {
            0 -> {
                val info = target as RouteInfo
                // If the route's chosen device went away, it is cleared to null before resolving,
                // so the route is picked again without it.
                if (Constants.containsDevice(removedDevices, info.device)) {
                    info.device = null
                }
                info.update(RouteFactory.resolve(info.context, info.attributes, info.device))
            }
            1 -> {
                // Stop SCO once no Bluetooth SCO input is left.
                val router = target as AudioRouter
                val devices = router.devices
                devices.removeAll(removedDevices.asIterable().filter { it.isSource && it.type != AudioDeviceInfo.TYPE_TELEPHONY && it.type != AudioDeviceInfo.TYPE_REMOTE_SUBMIX && it.type != AudioDeviceInfo.TYPE_ECHO_REFERENCE }.toSet())
                // An empty list skips the scan and falls through to stop SCO, while any SCO device
                // still tracked returns early and leaves SCO running.
                if (devices == null || !devices.isEmpty()) {
                    for (device in devices) {
                        if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            return
                        }
                    }
                }
                val audioManager = router.audioManager
                if (audioManager.isBluetoothScoOn) {
                    audioManager.stopBluetoothSco()
                }
            }
            else -> {
                val sink = target as EventSink
                val arrayList = ArrayList<Any>(removedDevices.size)
                for (deviceInfo in removedDevices) {
                    arrayList.add(DeviceMapper.toMap(deviceInfo))
                }
                sink.send("onAudioDevicesRemoved", arrayList)
            }
        }
    }
}
