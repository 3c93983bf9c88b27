/*
 * A factory object that, when invoked, returns one value chosen by its kind. The values include
 * camera and WebRTC objects, EGL contexts, codec tables keyed by output format, lists of video
 * presets, a brand check and a set of bit indices read from a system property. Branches that call
 * a constructor build a new object on every invoke. The secondary constructor fixes the kind at
 * 29, which leads to the system-property branch.
 */
package app.camera

import actions.IndexedAction
import aliases.AliasTable
import android.opengl.EGL14
import android.os.Build
import androidx.camera.core.internal.compat.quirk.BackportedFixQuirk
import backport.ConfigBuilder
import backport.ConfigSource
import capture.Presets
import com.cloudwebrtc.webrtc.utils.EglUtils
import com.example.flutter_pag_plugin.DataLoadHelper
import com.weldelix.gravix_cloud.rtc.AudioRenderer
import com.weldelix.gravix_cloud.rtc.GravixClientPlugin
import com.weldelix.gravix_cloud.rtc.GxNsNative
import com.weldelix.gravix_cloud.rtc.GxNsStudio
import com.weldelix.gravix_cloud.rtc.GxVoiceFx
import com.weldelix.gravix_cloud.rtc.Visualizer
import device.DeviceInfo
import filter.CodecFilter
import flags.BackportFlags
import formats.OutputFormat
import app.gfx.loader.GfxLoader
import media.CodecAdder
import media.CodecGroup
import media.CodecMap
import media.Codecs
import org.webrtc.EglBase14
import profiles.ProfileList
import registry.Registry
import resolution.ResolutionSet
import stream.Privacy
import stream.Resolution
import stream.StreamDefaults
import stream.VideoPreset
import util.Helper
import java.util.ArrayList
import java.util.BitSet
import java.util.LinkedHashMap
import kotlin.random.Random

/**
 * kind selects the branch in invoke; any value other than 0 to 28 falls to the else branch.
 */
class MediaConfigFactory(val kind: Int) : () -> Any? {

    /**
     * Fixes kind 29, which no numbered branch matches, so invoke on this instance always runs the
     * else branch.
     */
    constructor(source: ConfigSource) : this(29)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> SessionHolder()
            1 -> EGL14.eglGetCurrentContext()
            // Returns null when the root EGL context is absent or is not an EglBase14.Context,
            // because the cast is a safe cast.
            2 -> (EglUtils.getRootEglBaseContext() as? EglBase14.Context)?.rawContext
            3 -> 33554432
            4 -> Registry()
            5 -> {
                BackportedFixQuirk.a
                ConfigBuilder()
            }
            6 -> DeviceInfo()
            7 -> DataLoadHelper.c()
            8 -> AudioRenderer.provide()
            9 -> GravixClientPlugin.provide()
            10 -> GxNsNative.provide()
            11 -> GxNsStudio.provide()
            12 -> GxVoiceFx.workerExecutor()
            13 -> GxVoiceFx.isNativeLoaded()
            14 -> Visualizer.provide()
            15 -> ProfileList()
            16 -> ResolutionSet()
            17 -> ResolutionSet()
            18 -> CodecFilter()
            // nextInt(2147418112) returns 0 to 2147418111, so the result lies in 65536 to
            // 2147483647, the top of the Int range, and cannot overflow.
            19 -> Random.nextInt(2147418112) + 65536
            20 -> BackportFlags()
            21 -> BackportFlags()
            22 -> AliasTable()
            23 -> {
                // Codec groups for each output format
                val codecMap = CodecMap()
                val defaults = IndexedAction(7)
                // IndexedAction(7) fills group 0 of the VP8 entry through a CodecAdder. getOrPut
                // creates an empty LinkedHashMap the first time a key is used, so codecs keep the
                // order in which they were added.
                defaults.invoke(CodecAdder(0, codecMap.groups.getOrPut(0) { LinkedHashMap() }))
                CodecAdder(1, codecMap.groups.getOrPut(1) { LinkedHashMap() })
                    .add(arrayListOf("video/x-vnd.on2.vp8", Codecs.VIDEO_MIME), Codecs.videoOptions())
                // Each output format wraps its own CodecMap groups, so no two formats share a
                // mutable group map. VP8 and audio-video fill groups 0 and 1, and every other
                // format fills only group 0.
                val vp8Entry = OutputFormat.VP8_VIDEO to CodecGroup(codecMap.groups)

                val audioGroups = CodecMap().groups
                CodecAdder(0, audioGroups.getOrPut(0) { LinkedHashMap() })
                    .add(arrayListOf(Codecs.PRIMARY_MIME, Codecs.SECONDARY_MIME, Codecs.TERTIARY_MIME), Codecs.primaryOptions())
                val audioEntry = OutputFormat.AUDIO to CodecGroup(audioGroups)

                val audioVideoGroups = CodecMap().groups
                CodecAdder(0, audioVideoGroups.getOrPut(0) { LinkedHashMap() })
                    .add(arrayListOf(Codecs.PRIMARY_MIME, Codecs.SECONDARY_MIME, Codecs.TERTIARY_MIME), Codecs.primaryOptions())
                CodecAdder(1, audioVideoGroups.getOrPut(1) { LinkedHashMap() })
                    .add(listOf(Codecs.VIDEO_MIME), Codecs.videoOptions())
                val audioVideoEntry = OutputFormat.AUDIO_VIDEO to CodecGroup(audioVideoGroups)

                val basicAudioGroups = CodecMap().groups
                CodecAdder(0, basicAudioGroups.getOrPut(0) { LinkedHashMap() })
                    .add(arrayListOf(Codecs.PRIMARY_MIME, Codecs.SECONDARY_MIME), Codecs.primaryOptions())
                val basicAudioEntry = OutputFormat.BASIC_AUDIO to CodecGroup(basicAudioGroups)

                val minimalAudioGroups = CodecMap().groups
                CodecAdder(0, minimalAudioGroups.getOrPut(0) { LinkedHashMap() })
                    .add(listOf(Codecs.BASE_MIME), Codecs.primaryOptions())
                val minimalAudioEntry = OutputFormat.MINIMAL_AUDIO to CodecGroup(minimalAudioGroups)

                // Fallback audio gets the same BASE_MIME list and options as minimal audio, but in
                // a separate map instance.
                val fallbackAudioGroups = CodecMap().groups
                CodecAdder(0, fallbackAudioGroups.getOrPut(0) { LinkedHashMap() })
                    .add(listOf(Codecs.BASE_MIME), Codecs.primaryOptions())
                // With more than one pair, mapOf returns a LinkedHashMap, so iterating the result
                // visits the formats in this order.
                mapOf(
                    vp8Entry,
                    audioEntry,
                    audioVideoEntry,
                    basicAudioEntry,
                    minimalAudioEntry,
                    OutputFormat.FALLBACK_AUDIO to CodecGroup(fallbackAudioGroups)
                )
            }
            24 -> arrayListOf(
                "audio/mp4a-latm",
                "audio/3gpp",
                "audio/amr-wb"
            )
            25 -> arrayListOf(
                "audio/vorbis",
                Codecs.AUDIO_MIME
            )
            26 -> {
                // Starts with two single-config PRIV presets, 1080p and then 720p, both 16:9. It
                // then appends the presets that Presets.combine builds for each resolution pair,
                // in the order written.
                val list = ArrayList<VideoPreset>()
                val useCase = StreamDefaults.DEFAULT
                val priv = Privacy.PRIV
                val fullHd = Resolution.S1080P_16_9
                val first = VideoPreset()
                first.addConfig(GfxLoader.createStreamConfig(priv, fullHd, useCase))
                list.add(first)
                val hd = Resolution.S720P_16_9
                val second = VideoPreset()
                second.addConfig(GfxLoader.createStreamConfig(priv, hd, useCase))
                list.add(second)
                val maximum = Resolution.MAXIMUM_16_9
                list.addAll(Presets.combine(fullHd, maximum))
                val uhd = Resolution.UHD
                list.addAll(Presets.combine(fullHd, uhd))
                list.addAll(Presets.combine(fullHd, Resolution.S1440P_16_9))
                list.addAll(Presets.combine(fullHd, fullHd))
                list.addAll(Presets.combine(hd, maximum))
                list.addAll(Presets.combine(hd, uhd))
                list.addAll(Presets.combine(hd, fullHd))
                val maximum43 = Resolution.MAXIMUM_4_3
                // The last two pairs pair X_VGA and then 1080p 4:3 with the 4:3 maximum.
                list.addAll(Presets.combine(Resolution.X_VGA, maximum43))
                list.addAll(Presets.combine(Resolution.S1080P_4_3, maximum43))
                list
            }
            27 -> {
                val list = ArrayList<VideoPreset>()
                val useCase = StreamDefaults.DEFAULT
                val priv = Privacy.PRIV
                val fullHd = Resolution.S1080P_16_9
                val first = VideoPreset()
                // Helper.addConfigs and Helper.addAndNext fill the first preset and store it. Each
                // of the later presets pairs a PRIV 1080p config with, in turn, a 1440p config, a
                // UHD config, or YUV 1080p configs.
                Helper.addConfigs(first, GfxLoader.createStreamConfig(priv, fullHd, useCase), priv, fullHd, useCase)
                val second = Helper.addAndNext(list, first)
                second.addConfig(GfxLoader.createStreamConfig(priv, fullHd, useCase))
                second.addConfig(GfxLoader.createStreamConfig(priv, Resolution.S1440P_16_9, useCase))
                list.add(second)
                val third = VideoPreset()
                third.addConfig(GfxLoader.createStreamConfig(priv, fullHd, useCase))
                third.addConfig(GfxLoader.createStreamConfig(priv, Resolution.UHD, useCase))
                list.add(third)
                val fourth = VideoPreset()
                fourth.addConfig(GfxLoader.createStreamConfig(priv, fullHd, useCase))
                Helper.addConfigs(fourth, GfxLoader.createStreamConfig(Privacy.YUV, fullHd, useCase), priv, fullHd, useCase)
                list.add(fourth)
                list
            }
            // Exact, case-sensitive match, so a brand reported in another case gives false.
            28 -> Build.BRAND == "google"
            else -> {
                // The system property holds a comma-separated list of longs that form a bit set
                var value = ""
                // SystemProperties is read through reflection. Any exception, such as a missing
                // class or method or a result that is not a String, is swallowed and value keeps
                // its initial value.
                try {
                    val propertiesClass = Class.forName("android.os.SystemProperties")
                    val result = propertiesClass.getMethod("get", String::class.java, String::class.java)
                        .invoke(propertiesClass, "ro.build.backported_fixes.alias_bitset.long_list", "")
                    value = result as String
                } catch (e: Exception) {
                }
                val words = buildList {
                    // Parsing stops at the first part that is not a long and keeps the words read
                    // before it; for example, "5,x,3" yields only [5].
                    for (part in value.split(',')) {
                        try {
                            add(part.toLong())
                        } catch (e: NumberFormatException) {
                            break
                        }
                    }
                }
                // BitSet.valueOf puts bit n in bit n mod 64 of word n / 64. Words [5, 3] give 5 =
                // 101 in binary for indices 0 and 2, and 3 = 11 for indices 64 and 65, so the
                // result is {0, 2, 64, 65}.
                val bits = BitSet.valueOf(words.toLongArray())
                // valueOf drops trailing zero words, so size() is zero only when no bit is set,
                // and then the empty set is returned without scanning.
                val size = bits.size()
                if (size != 0) {
                    buildSet(size) {
                        var index = 0
                        // The first pass checks index 0 with get, and every later index comes from
                        // nextSetBit, so it is a set bit. nextSetBit returns -1 when no higher bit
                        // is set, which ends the loop.
                        while (index >= 0) {
                            if (bits.get(index)) {
                                add(index)
                            }
                            // Stops before index + 1 would overflow past Int.MAX_VALUE.
                            if (index == Int.MAX_VALUE) {
                                break
                            }
                            index = bits.nextSetBit(index + 1)
                        }
                    }
                } else {
                    emptySet<Int>()
                }
            }
        }
    }
}
