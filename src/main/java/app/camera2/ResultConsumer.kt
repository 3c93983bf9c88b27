/*
 * Routes one asynchronous result to a handler chosen by kind, casting the stored target and the
 * incoming value to the types that handler expects. The kind is fixed when the object is built, so
 * both objects must match that branch's types or the cast fails. Any kind above 5 falls to the
 * final branch, which finishes a camera session.
 */
package app.camera2

import android.net.Uri
import android.view.Surface
import camera.video.CameraSessionWrapper
import camera.video.CaptureSettings
import camera.video.QualityConfig
import camera.video.SessionInfo
import camera.video.VideoCaptureConfig
import util.function.ResultAcceptor
import camera.core.CaptureResult
import camera.core.ZoomState
import app.events.EventHandler
import app.events.EventSink
import app.messages.EventPayload
import camera.tracking.Tracker
import camera.tracking.TrackerTask
import camera.zoom.ZoomLevel
import util.TaskQueue
import camera.math.ZoomMath
import app.channel.ChannelOwner
import app.channel.ChannelTask

/**
 * target is the object acted on and kind picks the branch; neither can change after construction.
 */
class ResultConsumer(
    val target: Any?,
    val kind: Int,
) : ResultAcceptor {
    override fun accept(value: Any?) {
        when (kind) {
            0 -> {
                val surface = target as Surface
                val result = value as CaptureResult
                // Releasing the surface here ties its lifetime to the arrival of the capture
                // result.
                surface.release()
            }
            1 -> {
                val owner = target as ChannelOwner
                val session = value as SessionInfo
                // The session is not handled inside accept; it is posted through the owner's host
                // dispatcher to run later.
                owner.host.dispatcher.post(ChannelTask(3, owner, session))
            }
            2 -> {
                val trackers = target as Map<ZoomLevel, Tracker>
                val state = value as ZoomState
                for (entry in trackers) {
                    val delta = state.zoomIndex - entry.key.offset()
                    // Each tracker receives the distance from its level's offset to the current
                    // zoom index, negated for reversed levels before normalizing; for example,
                    // zoomIndex 5 with offset 2 gives 3, or -3 when the level is reversed.
                    val normalized = ZoomMath.normalize(if (entry.key.isReversed()) -delta else delta)
                    TaskQueue.enqueue(TrackerTask(normalized, -1, 0, entry.value))
                }
            }
            3 -> {
                val sink = target as EventSink
                val payload = value as EventPayload
                (sink as EventHandler).handle(payload)
            }
            4 -> {
                (target as CaptureSettings).outputUri = value as Uri?
            }
            5 -> {
                val qualityConfig = target as QualityConfig
                val builder = value as VideoCaptureConfig.Builder
                // The quality config becomes the builder's selector and replaces any selector that
                // was already set.
                builder.selector = qualityConfig
            }
            else -> {
                val session = target as CameraSessionWrapper
                val status = (value as CaptureResult).status
                status.toString()
                // The pending surface is cleared before the callback is dispatched and the session
                // is released, so the callback never sees a pending surface.
                session.pendingSurface = null
                session.dispatcher.dispatch(session.callback)
                session.release()
            }
        }
    }
}
