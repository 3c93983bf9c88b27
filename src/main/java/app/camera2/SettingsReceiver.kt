package app.camera2

import D1.b_2
import D1.e_2
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import effects.EffectsTask
import effects.LicenseManager
import io.flutter.plugins.urllauncher.WebViewActivity
import monitor.BroadcastListener
import tasks.ContextTask
import work.ExecutorHost
import java.io.File
import java.util.Objects

class SettingsReceiver(val owner: Any, val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                val licence = intent.getStringExtra("license")
                if (licence != null) {
                    val appContext = (owner as EffectsPlugin).appContext
                    Objects.toString(LicenseManager.activate(appContext, if (licence.isEmpty()) null else licence))
                }
                if (intent.hasExtra("licenseStatus")) {
                    Objects.toString(LicenseManager.status)
                }

                val session = (owner as EffectsPlugin).session ?: return
                session.pipeline.run {
                    intent.getStringExtra("compositeProgram")?.run { compositeProgram = toIntOrNull() ?: 0 }
                    intent.getStringExtra("compositeShowRect")?.run { compositeShowRect = this == "on" }
                    intent.getStringExtra("syncedInOrder")?.run { syncedInOrder = this == "on" }
                }
                if (intent.getBooleanExtra("tierRestart", false)) {
                    session.camera.reconfigure(540, 30, false, true)
                }
                session.pipeline.run {
                    intent.getStringExtra("lowEnd")?.run {
                        val on = this == "on"
                        lowEndFade.enabled = on
                        lowEndFade.level = 1.0f
                        if (lowEnd != on) {
                            lowEnd = on
                            // Queue the rebuild unless another task is already pending.
                            while (!pendingTask.compareAndSet(null, rebuildTask) && pendingTask.get() == null) {
                            }
                        }
                    }
                    intent.getStringExtra("lowEndFade")?.run { lowEndFade.enabled = this == "on" }
                    intent.getStringExtra("perfMode")?.run { perfMode = EffectsPlugin.parsePerfMode(this) }
                    intent.getStringExtra("inferHz")?.toFloatOrNull()?.run { tracker.inferHz = this }
                    if (intent.hasExtra("procRes")) setProcessingResolution(intent.getIntExtra("procRes", 0))
                    intent.getStringExtra("filterOff")?.run { filterOff = this == "on" }
                }
                intent.getStringExtra("look")?.run {
                    val plugin = (owner as EffectsPlugin)
                    Thread(EffectsTask(plugin, this, session, 10)).start()
                }
                if (intent.hasExtra("regCapture")) {
                    val frames = intent.getIntExtra("regCapture", 150)
                    val f = (owner as EffectsPlugin).appContext.run {
                        File(getExternalFilesDir(null), ("r65_" + System.currentTimeMillis()))
                    }
                    session.pipeline.registrationCapture = (f to frames.coerceIn(1, 600))
                    f.absolutePath
                }
                if (intent.hasExtra("syncedDelayMs")) {
                    val ms = intent.getIntExtra("syncedDelayMs", 0).toLong()
                    session.pipeline.run {
                        if (ms > 0L) {
                            syncedDelayAuto = false; syncedDelayMs = ms
                        } else {
                            syncedDelayAuto = true; syncedDelayMs = 250L
                        }
                    }
                }
                intent.getStringExtra("adaptiveSkin")?.run { session.pipeline.adaptiveSkin = this == "on" }
                intent.getStringExtra("smoothness")?.run {
                    session.pipeline.smoothness = if (this == "reset") Float.NaN else toFloatOrNull() ?: Float.NaN
                }

                intent.getStringExtra("gateShape")?.run { session.pipeline.tracker.gateShape = this == "on" }
                intent.getStringExtra("kltRing")?.run { this == "on" }

                intent.getStringExtra("clampPredict")?.run { session.pipeline.tracker.clampPredict = this == "on" }

                intent.getStringExtra("faceExposure")?.run { session.camera.setFaceExposure(this == "on") }
                intent.getStringExtra("camNr")?.run {
                    session.camera.noiseReductionMode = when (this) {
                        "off" -> 0
                        "minimal" -> 3
                        "fast" -> 1
                        else -> 2
                    }
                    session.camera.applyNoiseReduction()
                }
                intent.getStringExtra("camLog")?.run { session.camera.loggingEnabled = this == "on" }

                intent.getStringExtra("forehead")?.run { session.pipeline.foreheadEnabled = this != "off" }
                intent.getStringExtra("streaming")?.run {
                    session.streaming = this == "on"
                    EffectsPlugin.applyStreaming(session)
                }
            }

            1 -> {
                if (!isInitialStickyBroadcast) {
                    val owner = owner as e_2

                    owner.a(b_2.b(context, intent, owner.i, owner.h))
                }
            }

            2 -> {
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
