/*
 * Feeds hand-built AudioDeviceInfo objects to the audio code and checks what reaches Dart and the
 * routing state. EventSink forwards platform device callbacks over a method channel.
 * AudioDeviceListener passes added and removed devices either to an AudioRouter, which tracks SCO
 * inputs and starts or stops SCO, or to a RouteInfo, which recomputes capabilities and publishes
 * them only when they change.
 */
package app.audio

import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioGain
import android.media.AudioManager
import android.os.Looper
import app.events.EventSink
import app.router.AudioRouter
import com.gcparty.app.AppHost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class AudioDeviceListenerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var nextId = 1

    // A device as the platform reports it; the type is the native one (input types have the top bit).
    private fun device(nativeType: Int, format: Int = AudioFormat.ENCODING_PCM_16BIT, mask: Int = AudioFormat.CHANNEL_OUT_STEREO): AudioDeviceInfo {
        // Each call takes a new id from nextId, so two devices of the same type are still
        // distinct, as the SCO test needs.
        val handle = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioHandle"), ClassParameter.from(Int::class.java, nextId++))
        val ints = IntArray::class.java
        // The port gets one sample rate of 48000, the given channel mask and encoding, and empty
        // arrays for the rest.
        val port = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioDevicePort"),
            ClassParameter(handle.javaClass, handle), ClassParameter.from(String::class.java, "test"),
            ClassParameter.from(ints, intArrayOf(48000)), ClassParameter.from(ints, intArrayOf(mask)), ClassParameter.from(ints, IntArray(0)),
            ClassParameter.from(ints, intArrayOf(format)), ClassParameter.from(Array<AudioGain>::class.java, arrayOf<AudioGain>()),
            ClassParameter.from(Int::class.java, nativeType), ClassParameter.from(String::class.java, ""),
            ClassParameter.from(ints, IntArray(0)), ClassParameter.from(ints, IntArray(0)))
        // The constructor is looked up by the port's runtime class because that class is only
        // reachable by reflection here.
        return AudioDeviceInfo::class.java.getConstructor(port.javaClass).newInstance(port)
    }

    @Test
    fun deviceChangesAreSentToDart() {
        // Messages the app sends end up in host.sent as pairs whose second part pairs the method
        // name with its arguments.
        val host = AppHost.start()
        EventSink(MethodChannel(host.messenger, "com.ryanheise.android_audio_manager")).listen(audioManager)
        val headset = device(WIRED_HEADSET_OUT)
        shadowOf(audioManager).addOutputDevice(headset, true)
        shadowOf(audioManager).removeOutputDevice(headset, true)
        // Runs what is queued on the main looper so the callbacks are delivered before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        // The first call is the platform's report of the devices present at registration.
        val calls = host.sent.map { it.second as Pair<*, *> }
        assertEquals(listOf("onAudioDevicesAdded", "onAudioDevicesAdded", "onAudioDevicesRemoved"), calls.map { it.first })
        // The second call carries the headset alone, as a list of one map.
        val map = (calls[1].second as List<*>).single() as Map<*, *>
        // The native type is sent as the public AudioDeviceInfo type.
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADSET, map["type"])
        assertEquals(headset.id, map["id"])
        assertEquals(true, map["isSink"])
        assertEquals(listOf(48000), (map["sampleRates"] as IntArray).toList())
        assertEquals(headset.id, ((calls[2].second as List<*>).single() as Map<*, *>)["id"])
    }

    @Test
    fun scoFollowsBluetoothMicrophones() {
        // An audio manager that keeps the SCO state, as the platform would.
        val sco = object : AudioManager(context) {
            var on = false
            val calls = ArrayList<String>()
            override fun isBluetoothScoAvailableOffCall() = true
            override fun isBluetoothScoOn() = on
            override fun startBluetoothSco() { calls += "start"; on = true }
            override fun stopBluetoothSco() { calls += "stop"; on = false }
        }
        val router = AudioRouter(object : ContextWrapper(context) {
            override fun getSystemService(name: String): Any? = if (name == Context.AUDIO_SERVICE) sco else super.getSystemService(name)
        })
        val listener = AudioDeviceListener(router, 1)
        val mic = device(SCO_HEADSET_IN)
        // Of these two, only the SCO input is kept; the wired output is ignored.
        listener.onAudioDevicesAdded(arrayOf(mic, device(WIRED_HEADSET_OUT)))
        // This second SCO input has its own id, so both are tracked, but SCO is already on and
        // start is not called again.
        listener.onAudioDevicesAdded(arrayOf(device(SCO_HEADSET_IN)))
        // Only inputs are tracked, and SCO is started once.
        assertEquals(2, router.devices.size)
        assertEquals(listOf("start"), sco.calls)
        // One SCO input remains, so SCO stays on.
        listener.onAudioDevicesRemoved(arrayOf(mic))
        assertEquals(listOf("start"), sco.calls)
        // The stored instance is removed, and with no inputs left SCO is stopped.
        listener.onAudioDevicesRemoved(arrayOf(router.devices.single()))
        assertTrue(router.devices.isEmpty())
        assertEquals(listOf("start", "stop"), sco.calls)
        assertFalse(sco.isBluetoothScoOn)
    }

    @Test
    fun routeCapabilitiesArePublishedWhenTheyChange() {
        val published = ArrayList<RouteCapabilities>()
        val route = RouteInfo(context, AudioAttributes.Builder().build()) { published += it }
        // Registration returns the current capabilities and, as the final list shows, publishes
        // them too.
        val first = route.register()
        assertEquals(RouteCapabilities(setOf(AudioFormat.ENCODING_PCM_16BIT), 2), first)
        val hdmi = device(HDMI_OUT, AudioFormat.ENCODING_AC3, AudioFormat.CHANNEL_OUT_5POINT1)
        // Marks the HDMI device as the current route before the listener hears of it.
        route.device = hdmi
        val listener = AudioDeviceListener(route, 0)
        listener.onAudioDevicesAdded(arrayOf(hdmi))
        // The device is added twice yet published once, since the second add changes nothing.
        listener.onAudioDevicesAdded(arrayOf(hdmi))
        // The formats are the union of 16-bit PCM and AC3, and the 5.1 mask gives 6 channels.
        assertEquals(RouteCapabilities(setOf(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_AC3), 6), route.capabilities)
        // Removing the routed device drops it; unchanged capabilities are not published again.
        listener.onAudioDevicesRemoved(arrayOf(device(USB_HEADSET_OUT)))
        listener.onAudioDevicesRemoved(arrayOf(hdmi))
        assertEquals(null, route.device)
        // There are three publications: the initial set, the HDMI set, and the initial set again
        // after removal.
        assertEquals(listOf(first, RouteCapabilities(setOf(AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_AC3), 6), first), published)
    }

    companion object {
        const val WIRED_HEADSET_OUT = 0x4
        const val HDMI_OUT = 0x400
        const val USB_HEADSET_OUT = 0x4000000
        /**
         * The literal does not fit an Int, so it is a Long; toInt keeps the low 32 bits, giving a
         * negative Int with the top bit set.
         */
        const val SCO_HEADSET_IN = 0x80000008.toInt()
    }
}
