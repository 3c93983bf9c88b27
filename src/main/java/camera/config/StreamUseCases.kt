/*
 * Maps camera2 stream use case values to the capture types allowed to use them and checks capture
 * type combinations against those tables. It can also write a stream use case option into a copy
 * of a Config. Both tables stay empty below API 33, so every lookup misses there.
 */
package camera.config

import androidx.camera.camera2.pipe.integration.impl.Camera2ImplConfig
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ImageCaptureConfig
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory.CaptureType
import android.os.Build

object StreamUseCases {

    @JvmField
    val STREAM_USE_CASE_OPTION: Config.Option<Long> =
        Config.Option.create("camera2.streamSpec.streamUseCase", Long::class.javaPrimitiveType!!, null)

    @JvmField
    val useCasesByStreamUseCase: Map<Long, Set<CaptureType>> = buildMap<Long, Set<CaptureType>> {
        if (Build.VERSION.SDK_INT >= 33) {
            put(4L, setOf(CaptureType.PREVIEW, CaptureType.METERING_REPEATING, CaptureType.IMAGE_ANALYSIS))
            put(1L, setOf(CaptureType.PREVIEW, CaptureType.METERING_REPEATING, CaptureType.IMAGE_ANALYSIS))
            put(2L, setOf(CaptureType.IMAGE_CAPTURE))
            put(3L, setOf(CaptureType.VIDEO_CAPTURE))
        }
    }

    @JvmField
    val sharingUseCasesByStreamUseCase: Map<Long, Set<CaptureType>> = buildMap<Long, Set<CaptureType>> {
        if (Build.VERSION.SDK_INT >= 33) {
            put(4L, setOf(CaptureType.PREVIEW, CaptureType.IMAGE_CAPTURE, CaptureType.VIDEO_CAPTURE))
            put(3L, setOf(CaptureType.PREVIEW, CaptureType.VIDEO_CAPTURE))
        }
    }

    @JvmStatic
    fun withStreamUseCase(base: Config, useCase: Long?): Camera2ImplConfig? {
        // Returns null when base already holds the same value, so no new config is built;
        // otherwise base is copied into a new bundle and the value, possibly null, is inserted.
        return if (base.containsOption(STREAM_USE_CASE_OPTION) && base.retrieveOption(STREAM_USE_CASE_OPTION) == useCase) null
        else Camera2ImplConfig(MutableOptionsBundle.from(base).apply { insertOption(STREAM_USE_CASE_OPTION, useCase) })
    }

    @JvmStatic
    fun isUseCaseSupported(useCase: CaptureType, streamUseCase: Long, concurrentSet: List<CaptureType>): Boolean =
        if (Build.VERSION.SDK_INT < 33) {
            false
        } else if (useCase == CaptureType.STREAM_SHARING) {
            // Stream sharing needs the concurrent set to match the table set exactly, e.g. for 3L
            // [PREVIEW, VIDEO_CAPTURE] passes but [PREVIEW] alone fails.
            sharingUseCasesByStreamUseCase.containsKey(streamUseCase) &&
                sharingUseCasesByStreamUseCase[streamUseCase]!!.let { sharingSet ->
                    sharingSet.size == concurrentSet.size && sharingSet.containsAll(concurrentSet)
                }
        } else {
            // Other capture types need only be listed, e.g. IMAGE_CAPTURE passes with 2L but fails
            // with 1L.
            useCasesByStreamUseCase.containsKey(streamUseCase) &&
                useCasesByStreamUseCase[streamUseCase]!!.contains(useCase)
        }

    @JvmStatic
    fun isPreviewOnlyMode(base: Config, useCase: CaptureType): Boolean {
        // An absent ZSL option counts as not disabled.
        val zslDisabled = base.retrieveOption(UseCaseConfig.OPTION_ZSL_DISABLED, false)!!
        if (!zslDisabled && base.containsOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE)) {
            val captureMode = base.retrieveOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE)!!.toInt()
            // True only when ZSL is not disabled, the capture type has ordinal 0 and the capture
            // mode is 2; every other combination falls through to false.
            if (useCase.ordinal == 0 && captureMode == 2) return true
        }
        return false
    }
}
