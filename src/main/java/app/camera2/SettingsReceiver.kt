/*
 * Applies broadcast commands to one of several owner objects, choosing the path by the mode fixed
 * at construction. Mode 0 reads string, int and boolean extras from the intent and writes them
 * into an EffectsPlugin's licence state, its session renderer, face tracker and camera owner,
 * stopping early when no session exists. Mode 1 forwards fresh audio capabilities to an
 * AudioCapabilitiesReceiver, mode 2 closes a WebViewActivity, mode 3 notifies a BroadcastListener,
 * and any other mode hands the work to the owner's executor as a ContextTask.
 */
package app.camera2

import androidx.media3.exoplayer.audio.AudioCapabilities
import androidx.media3.exoplayer.audio.AudioCapabilitiesReceiver
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.common.ActionTask
import app.effects.LicenseManager
import io.flutter.plugins.urllauncher.WebViewActivity
import monitor.BroadcastListener
import tasks.ContextTask
import work.ExecutorHost
import java.io.File
import java.util.Objects

/**
 * The owner's runtime type must match the mode (0 EffectsPlugin, 1 AudioCapabilitiesReceiver, 2
 * WebViewActivity, 3 BroadcastListener, otherwise ExecutorHost), or the cast in onReceive throws
 * ClassCastException.
 */
class SettingsReceiver(val owner: Any, val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                val licence = intent.getStringExtra("license")
                // An empty "license" extra clears the licence by passing null, while a missing
                // extra leaves it untouched.
                if (licence != null) {
                    val appContext = (owner as EffectsPlugin).appContext
                    Objects.toString(LicenseManager.setLicense(appContext, if (licence.isEmpty()) null else licence))
                }
                if (intent.hasExtra("licenseStatus")) {
                    Objects.toString(LicenseManager.currentStatus())
                }

                // Licence extras are handled before this check, so they apply even without a
                // session; every extra below is dropped when session is null.
                val session = (owner as EffectsPlugin).session ?: return
                session.renderer.run {
                    // Text that is not a number sets compositeProgram to 0, e.g. "abc" gives 0 and
                    // "3" gives 3.
                    intent.getStringExtra("compositeProgram")?.run { compositeProgram = toIntOrNull() ?: 0 }
                    intent.getStringExtra("compositeShowRect")?.run { compositeShowRect = this == "on" }
                    intent.getStringExtra("syncedInOrder")?.run { syncedInOrder = this == "on"; faceTracker.setActive(syncedInOrder) }
                }
                // This runs after the first renderer block, so the composite and synced values
                // just set are already in place when configure is called.
                if (intent.getBooleanExtra("tierRestart", false)) {
                    session.owner.configure(540, 30, false, true)
                }
                session.renderer.run {
                    // Each "lowEnd" extra turns the fade on or off with it and resets its level to
                    // 1.0, but the rebuild is queued only when the filter state actually changes,
                    // so sending the same value again does not queue it.
                    intent.getStringExtra("lowEnd")?.run {
                        val on = this == "on"
                        lowEndFade.active = on
                        lowEndFade.level = 1.0f
                        if (lowEndFilter != on) {
                            lowEndFilter = on
                            // Queue the rebuild unless another task is already pending.
                            while (!pendingResult.compareAndSet(null, appliedPreset) && pendingResult.get() == null) {
                            }
                        }
                    }
                    // Handled after "lowEnd", so when both extras arrive this value decides
                    // whether the fade is active.
                    intent.getStringExtra("lowEndFade")?.run { lowEndFade.active = this == "on" }
                    intent.getStringExtra("perfMode")?.run { performanceMode = EffectsPlugin.parsePerformanceMode(this) }
                    // Text that does not parse as a float is ignored, and the tracker keeps its
                    // current rate.
                    intent.getStringExtra("inferHz")?.toFloatOrNull()?.run { tracker.inferHz = this }
                    // The hasExtra guard keeps an absent extra from resizing anything; a present
                    // value that is not an Int reaches setHeight as 0.
                    if (intent.hasExtra("procRes")) setHeight(intent.getIntExtra("procRes", 0))
                    intent.getStringExtra("filterOff")?.run { filterOff = this == "on" }
                }
                intent.getStringExtra("look")?.run {
                    val plugin = (owner as EffectsPlugin)
                    // The look is applied on a new thread, so onReceive returns without waiting
                    // for it.
                    Thread(ActionTask(plugin, this, session, 10)).start()
                }
                if (intent.hasExtra("regCapture")) {
                    // The frame count is clamped to 1..600, e.g. 1000 becomes 600 and 0 becomes 1,
                    // and the file name carries the current millisecond time, so each capture gets
                    // a new file in the app's external files directory.
                    val frames = intent.getIntExtra("regCapture", 150)
                    val f = (owner as EffectsPlugin).appContext.run {
                        File(getExternalFilesDir(null), ("r65_" + System.currentTimeMillis()))
                    }
                    session.renderer.registrationCapture = (f to frames.coerceIn(1, 600))
                    f.absolutePath
                }
                if (intent.hasExtra("syncedDelayMs")) {
                    val ms = intent.getIntExtra("syncedDelayMs", 0).toLong()
                    session.renderer.run {
                        // A positive value fixes the delay and turns auto off; zero or a negative
                        // value, e.g. -5, switches back to auto with 250 ms.
                        if (ms > 0L) {
                            syncedDelayAuto = false; syncedDelayMs = ms
                        } else {
                            syncedDelayAuto = true; syncedDelayMs = 250L
                        }
                    }
                }
                intent.getStringExtra("adaptiveSkin")?.run { session.renderer.adaptiveSkin = this == "on" }
                intent.getStringExtra("smoothness")?.run {
                    // "reset" and any unparseable text both store NaN, while "0.4" stores 0.4f.
                    session.renderer.smoothness = if (this == "reset") Float.NaN else toFloatOrNull() ?: Float.NaN
                }

                intent.getStringExtra("gateShape")?.run { session.renderer.faceTracker.poseGate = this == "on" }
                intent.getStringExtra("kltRing")?.run { this == "on" }

                intent.getStringExtra("clampPredict")?.run { session.renderer.faceTracker.mpClampEnabled = this == "on" }

                intent.getStringExtra("faceExposure")?.run { session.owner.faceExposure = this == "on" }
                intent.getStringExtra("camNr")?.run {
                    // Any value not listed, including a missing match, maps to 2; startCamera is
                    // called after the field is written, so it sees the new level.
                    session.owner.noiseReduction = when (this) {
                        "off" -> 0
                        "minimal" -> 3
                        "fast" -> 1
                        else -> 2
                    }
                    session.owner.startCamera()
                }
                intent.getStringExtra("camLog")?.run { session.owner.frameLogging = this == "on" }

                // Unlike the "on" checks elsewhere, any value other than "off" enables the
                // forehead.
                intent.getStringExtra("forehead")?.run { session.renderer.foreheadEnabled = this != "off" }
                intent.getStringExtra("streaming")?.run {
                    // The flag is written before attachStreamSinks, so that call sees the new
                    // enabled state.
                    session.enabled = this == "on"
                    EffectsPlugin.attachStreamSinks(session)
                }
            }

            1 -> {
                // The sticky broadcast replayed at registration is skipped, so only later changes
                // reach onNewAudioCapabilities.
                if (!isInitialStickyBroadcast) {
                    val owner = owner as AudioCapabilitiesReceiver

                    owner.onNewAudioCapabilities(AudioCapabilities.getCapabilities(context, intent, owner.audioAttributes, owner.routedDevice))
                }
            }

            2 -> {
                // Broadcasts with any other action are ignored.
                if ("close action" == intent.action) {
                    (owner as WebViewActivity).finish()
                }
            }

            3 -> {
                val owner = owner as BroadcastListener

                owner.onBroadcast()
            }

            else -> {
                (owner as ExecutorHost).executor.execute(ContextTask(25, this, context))
            }
        }
    }
}
