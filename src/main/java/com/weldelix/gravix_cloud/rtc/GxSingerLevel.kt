/*
 * Holds the singer level-normalizer settings built from a loosely typed map. of reads each key,
 * falls back to the constructor defaults when a key is missing, and clamps numbers into fixed
 * ranges.
 */
package com.weldelix.gravix_cloud.rtc

/**
 * 歌用レベル正規化の設定。
 *
 * Map で渡された値を各フィールドの許容範囲へ丸めたものを保持する。既定値は
 * ターゲット -16dBFS / 最大 +24dB / 上昇 +3dB/s / 有線・BT とも有効 / 内蔵マイク加算 0。
 *
 * - [enabled]: 歌用ノーマライザ全体の有効/無効。
 * - [targetDbfs]/[maxDb]/[riseDbPerS]: 目標レベル / 最大ゲイン / 上昇速度。
 * - [onWired]/[onBluetooth]: 有線/BT 経路での有効/無効。
 * - [builtInMakeupDb]: 内蔵マイク時の加算 dB (既定 0)。
 */
data class GxSingerLevel(
    val enabled: Boolean = true,
    val targetDbfs: Float = -16.0f,
    val maxDb: Float = 24.0f,
    val riseDbPerS: Float = 3.0f,
    val onWired: Boolean = true,
    val onBluetooth: Boolean = true,
    val builtInMakeupDb: Float = 0.0f,
) {
    companion object {
        /** Map から安全に読み取る (欠損・型違いは既定値プロパティ値、範囲外はクランプ)。 */
        fun of(args: Map<String, Any?>): GxSingerLevel {
            // Defaults come from a default instance, so the constructor stays the only place they
            // are defined.
            val defaults = GxSingerLevel()
            // Any Number is accepted; for example an Int 40 for levelMaxGainDb becomes 40f and is
            // clamped to 30f. A string value falls back to the default.
            fun f(key: String, default: Float, min: Float, max: Float): Float =
                ((args[key] as? Number)?.toFloat() ?: default).coerceIn(min, max)
            // Only a real Boolean counts; a string such as "true" falls back to the default.
            fun b(key: String, default: Boolean): Boolean =
                (args[key] as? Boolean) ?: default
            // Map keys differ from property names; for example levelMaxGainDb fills maxDb.
            return GxSingerLevel(
                enabled = b("levelNormalizer", defaults.enabled),
                targetDbfs = f("levelTargetDbfs", defaults.targetDbfs, -40f, -6f),
                maxDb = f("levelMaxGainDb", defaults.maxDb, 0f, 30f),
                riseDbPerS = f("levelRiseDbPerSec", defaults.riseDbPerS, 0.5f, 30f),
                onWired = b("levelOnWired", defaults.onWired),
                onBluetooth = b("levelOnBluetooth", defaults.onBluetooth),
                builtInMakeupDb = f("builtInMakeupDb", defaults.builtInMakeupDb, 0f, 30f),
            )
        }
    }
}
