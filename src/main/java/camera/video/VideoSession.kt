package camera.video

import android.net.Uri
import android.view.Surface
import java.util.concurrent.Executor

/** The recording session behind a video use case. */
class SessionInfo(val id: Int, val surface: Surface?)

/** Where the next recording is written. */
class CaptureSettings {
    @Volatile var outputUri: Uri? = null
}

/** The quality (and fallback) a recording asks for. */
class QualityConfig(val quality: String, val allowFallback: Boolean)

class VideoCaptureConfig(val selector: QualityConfig?) {
    class Builder {
        var selector: QualityConfig? = null

        fun build() = VideoCaptureConfig(selector)
    }
}

/**
 * A camera session's video output: the surface waiting to be attached, the callback told when it
 * is done (run through [dispatcher]) and its release.
 */
class CameraSessionWrapper(val dispatcher: Dispatcher, val callback: Runnable) {
    @Volatile var pendingSurface: Surface? = null
    @Volatile var released = false

    fun release() {
        released = true
        pendingSurface = null
    }

    /** Runs callbacks on the session's executor. */
    class Dispatcher(private val executor: Executor) {
        fun dispatch(callback: Runnable) = executor.execute(callback)
    }
}
