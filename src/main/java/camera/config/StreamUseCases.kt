package camera.config

import B.b_2
import R.F0_2
import R.d0_2
import R.h_2
import R.p1_2
import R.r1_2
import R.s0_2
import android.os.Build

object StreamUseCases {

    @JvmField
    val STREAM_USE_CASE_OPTION: h_2<Long> =
        h_2("camera2.streamSpec.streamUseCase", Long::class.javaPrimitiveType!!, null)

    @JvmField
    val useCasesByStreamUseCase: Map<Long, Set<r1_2>> = buildMap<Long, Set<r1_2>> {
        if (Build.VERSION.SDK_INT >= 33) {
            put(4L, setOf(r1_2.PREVIEW, r1_2.METERING_REPEATING, r1_2.IMAGE_ANALYSIS))
            put(1L, setOf(r1_2.PREVIEW, r1_2.METERING_REPEATING, r1_2.IMAGE_ANALYSIS))
            put(2L, setOf(r1_2.IMAGE_CAPTURE))
            put(3L, setOf(r1_2.VIDEO_CAPTURE))
        }
    }

    @JvmField
    val sharingUseCasesByStreamUseCase: Map<Long, Set<r1_2>> = buildMap<Long, Set<r1_2>> {
        if (Build.VERSION.SDK_INT >= 33) {
            put(4L, setOf(r1_2.PREVIEW, r1_2.IMAGE_CAPTURE, r1_2.VIDEO_CAPTURE))
            put(3L, setOf(r1_2.PREVIEW, r1_2.VIDEO_CAPTURE))
        }
    }

    @JvmStatic
    fun withStreamUseCase(base: d0_2, useCase: Long?): b_2? {
        return if (base.f(STREAM_USE_CASE_OPTION) && base.h(STREAM_USE_CASE_OPTION) == useCase) null
        else b_2(F0_2.w(base).apply { y(STREAM_USE_CASE_OPTION, useCase) })
    }

    @JvmStatic
    fun isUseCaseSupported(useCase: r1_2, streamUseCase: Long, concurrentSet: List<r1_2>): Boolean =
        if (Build.VERSION.SDK_INT < 33) {
            false
        } else if (useCase == r1_2.STREAM_SHARING) {
            sharingUseCasesByStreamUseCase.containsKey(streamUseCase) &&
                sharingUseCasesByStreamUseCase[streamUseCase]!!.let { massOfSet ->
                    massOfSet.size == concurrentSet.size && massOfSet.containsAll(concurrentSet)
                }
        } else {
            useCasesByStreamUseCase.containsKey(streamUseCase) &&
                useCasesByStreamUseCase[streamUseCase]!!.contains(useCase)
        }

    @JvmStatic
    fun isPreviewOnlyMode(base: d0_2, useCase: r1_2): Boolean {
        val nativeLevel = base.a(p1_2.B, false)!!
        if (!nativeLevel && base.f(s0_2.O)) {
            val level = base.h(s0_2.O)!!.toInt()
            if (useCase.ordinal == 0 && level == 2) return true
        }
        return false
    }
}
