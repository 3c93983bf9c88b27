package com.weldelix.gravix_cloud.rtc

/**
 * 歌用 recordingInput (Android) の pure 解決。
 *
 * 純粋関数なので副作用・WebRTC 型を持たない。
 * null / 未知値は常に null を返し、既知の値だけを AudioRecord source 値へ解く。
 */
internal object GxSingerSource {

    /** MediaRecorder.AudioSource.MIC (値は SDK 定数の固定値)。 */
    const val MIC = 1

    /** MediaRecorder.AudioSource.VOICE_RECOGNITION。 */
    const val VOICE_RECOGNITION = 6

    /** MediaRecorder.AudioSource.VOICE_COMMUNICATION。 */
    const val VOICE_COMMUNICATION = 7

    /** MediaRecorder.AudioSource.UNPROCESSED (API 24+)。 */
    const val UNPROCESSED = 9

    /**
     * token から AudioRecord source 値を解く。
     *
     * - `voiceRecognition` は VOICE_RECOGNITION、`mic` は MIC。
     * - `unprocessed` は API 24 以上かつ対応端末なら UNPROCESSED、それ以外は VOICE_RECOGNITION。
     * - null / 未知値は null。
     */
    fun resolve(
        name: String?,
        sdkInt: Int,
        unprocessedSupported: Boolean,
    ): Int? = when (name) {
        "voiceRecognition" -> VOICE_RECOGNITION
        "mic" -> MIC
        "unprocessed" ->
            if (sdkInt >= 24 && unprocessedSupported) UNPROCESSED else VOICE_RECOGNITION
        else -> null
    }

}
