/*
 * Uses reflection to wrap the error callback of a JavaAudioDeviceModule's audio input, so record
 * init, start and runtime failures also reach eventSink as maps with kind, code and message.
 * installOn reads the private fields audioInput, errorCallback and nativeCalledStartRecording. Any
 * reflection failure is logged and leaves the module unchanged. Each Callback method reports first
 * and then forwards to the callback it replaced.
 */
package com.weldelix.gravix_cloud.rtc

import android.util.Log
import java.lang.reflect.Field
import java.util.concurrent.atomic.AtomicBoolean

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * マイク録音のエラー (初期化/開始/実行時) をイベントとして可視化するリフレクションガード。
 *
 * JavaAudioDeviceModule の audioInput が持つ既存 ErrorCallback をラップして差し込み、
 * 同じ失敗を [eventSink] へ流す。既存 callback への転送は維持する。
 */
internal object GxRecordStartGuard {

    /** 失敗イベントの送出先。null なら何もしない。 */
    @Volatile
    var eventSink: ((Map<String, Any?>) -> Unit)? = null

    /** stock の ADM に対して errorCallback のラップを試みる (多重適用しない)。 */
    fun installOn(adm: JavaAudioDeviceModule?) {
        // A null adm or a null audioInput value returns without touching anything.
        val input = try {
            // The stock module keeps audioInput private. A null adm, or one without this field,
            // leaves the error callback untouched.
            adm?.let { field(it, "audioInput").get(it) }
        } catch (t: Throwable) {
            Log.d("GxRecordStartGuard", "no audioInput accessor (non-stock adm?): $t")
            return
        } ?: return
        try {
            val field = field(input, "errorCallback")
            val current = field.get(input) as JavaAudioDeviceModule.AudioRecordErrorCallback?
            if (current is Callback) return // 既にラップ済み
            // Read before set, so if this field is missing the exception fires before
            // errorCallback is replaced.
            val nativeStarted = field(input, "nativeCalledStartRecording")
                .get(input) as AtomicBoolean
            field.set(input, Callback(nativeStarted, current))
        } catch (t: Throwable) {
            Log.d("GxRecordStartGuard", "errorCallback wrap skipped: $t")
        }
    }

    /**
     * getDeclaredField looks only at the exact runtime class, not its superclasses.
     */
    private fun field(input: Any, name: String): Field =
        input.javaClass.getDeclaredField(name).apply { isAccessible = true }

    class Callback(
        private val nativeCalledStart: AtomicBoolean,
        private val previous: JavaAudioDeviceModule.AudioRecordErrorCallback?,
    ) : JavaAudioDeviceModule.AudioRecordErrorCallback {
        override fun onWebRtcAudioRecordInitError(message: String?) {
            report("init", null, message)
            // runCatching keeps an exception from the previous callback from escaping into the
            // caller.
            previous?.let { runCatching { it.onWebRtcAudioRecordInitError(message) } }
        }

        override fun onWebRtcAudioRecordStartError(
            code: JavaAudioDeviceModule.AudioRecordStartErrorCode?,
            message: String?,
        ) {
            // 開始に失敗したので native の開始済みフラグを下ろす。
            nativeCalledStart.set(false)
            // code is passed as its enum name, or null.
            report("start", code?.name, message)
            previous?.let { runCatching { it.onWebRtcAudioRecordStartError(code, message) } }
        }

        override fun onWebRtcAudioRecordError(message: String?) {
            report("runtime", null, message)
            previous?.let { runCatching { it.onWebRtcAudioRecordError(message) } }
        }

        /**
         * eventSink is read at report time, so a sink set after installOn still receives events; a
         * throwing sink is only logged.
         */
        private fun report(kind: String, code: String?, message: String?) {
            runCatching {
                eventSink?.invoke(
                    mapOf("kind" to kind, "code" to code, "message" to message),
                )
            }.onFailure { Log.d("GxRecordStartGuard", "report failed: $it") }
        }
    }
}
