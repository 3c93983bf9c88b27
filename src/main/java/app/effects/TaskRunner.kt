/*
 * Runs one of many small, unrelated jobs, picked by an integer kind, on whatever thread executes
 * the runnable. Each branch casts the untyped target and argument to the types that branch
 * expects, so a runner built with a mismatched kind fails with a ClassCastException when it runs.
 * The jobs include delivering platform-channel results and errors, tearing down or creating EGL
 * state while a waiting thread blocks on a latch, forwarding media metrics to a reporter, and
 * applying batched playback updates. Other jobs move finished download tasks between queues and
 * track audio routing changes. Some branches hop threads by posting a new runner of another kind
 * to a handler: kind 0 posts kind 19, and kind 23 posts kind 24.
 */
package app.effects

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.hardware.camera2.CameraCaptureSession
import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.Handler
import android.view.Surface
import android.view.View
import app.analytics.AnalyticsBridge
import app.analytics.PendingCall
import app.analytics.ReportCallback
import app.audio.RouteFactory
import app.audio.RouteInfo
import app.audio.RouteSession
import app.audio.SessionWrapper
import app.camera.ThreadGuard
import app.camera2.CodedException
import app.camera2.EffectsPlugin
import app.capture.CaptureCallbackProxy
import app.common.PlatformInfo
import app.compose.TypefaceLoader
import app.concurrent.Disposable
import app.concurrent.Disposer
import app.errors.ErrorLogger
import app.events.EventDispatcher
import app.events.EventListener
import app.hls.HlsPlaylistHolder
import app.hls.HlsPlaylistRequest
import app.hls.PlaylistBundle
import app.packs.PackState
import app.playback.LockObject
import app.playback.PendingUpdate
import app.playback.PeriodHolder
import app.playback.PeriodInfo
import app.playback.PlaybackEngine
import app.playback.PlaylistTimeline
import app.playback.SeekRequest
import app.results.ResultHolder
import app.source.MediaPeriodKey
import app.tasks.DownloadTask
import app.tasks.Holder
import app.tasks.Manager
import app.tasks.TaskQueue
import app.tasks.TaskResult
import app.util.Checks
import app.webrtc.YuvCapturer
import com.facebook.appevents.aam.MetadataViewObserver
import io.flutter.plugin.common.MethodChannel
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.webrtc.YuvConverter

/**
 * A `Runnable` whose work is chosen by [kind]; [target] and [argument] are the objects it works on.
 */
class TaskRunner(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    /**
     * Only kinds 0 through 28 have their own branch; any other value, including a negative one,
     * falls through to the final else branch.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val pc = target as PendingCall
                val frame = argument as LinkedHashMap<Any?, Any?>
                val loader = LookLoader
                val plugin = pc.plugin as EffectsPlugin
                val result = pc.result as MethodChannel.Result
                // The frame is not delivered here: a kind-19 runner is posted to the plugin's main
                // handler, and that runner calls success with the same map on the handler's
                // thread.
                plugin.mainHandler.post(TaskRunner(19, result, frame))
            }
            1 -> {
                val self = target as FrameEncoder
                val latch = argument as CountDownLatch
                val program = self.programId
                // A zero id means no program or buffer was created, so each delete runs only for
                // objects that exist.
                if (program != 0) GLES20.glDeleteProgram(program)
                val buffer = self.vertexBuffer
                if (buffer != 0) GLES20.glDeleteBuffers(1, intArrayOf(buffer), 0)
                if (self.display != EGL14.EGL_NO_DISPLAY) {
                    // The context is unbound first, so the surface and context are no longer
                    // current when they are destroyed just below.
                    EGL14.eglMakeCurrent(self.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    if (self.eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(self.display, self.eglSurface)
                    if (self.context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(self.display, self.context)
                }
                // The thread blocked on this latch resumes only after the teardown calls above
                // have returned.
                latch.countDown()
            }
            2 -> {
                val callback = (target as CaptureCallbackProxy).callback
                // The abort is forwarded to the wrapped callback with a sequence id of -1.
                callback.onCaptureSequenceAborted(argument as CameraCaptureSession, -1)
            }
            3 -> {
                (target as EventDispatcher).dispatchTo(argument as EventListener)
            }
            4 -> {
                val surface = target as Surface
                val texture = argument as SurfaceTexture
                // The Surface is released before the SurfaceTexture it was created over.
                surface.release()
                texture.release()
            }
            5 -> {
                val guard = target as ThreadGuard
                val task = argument as Runnable
                // The flag is set only while the task runs on this thread. It is removed in the
                // finally block even if the task throws, so later work on the same thread does not
                // see it set.
                val held = guard.flag
                held.set(true)
                try {
                    task.run()
                } finally {
                    held.remove()
                }
            }
            6 -> {
                val player = target as PlaybackEngine
                val source = argument as PendingUpdate
                // The update's delta is subtracted from the count of outstanding operations, and
                // the carried info is applied only once the count reaches zero. Example: with a
                // count of 2 and two updates of delta 1, the first update leaves 1 and can only
                // record a seek, and the second reaches 0 and applies its info.
                player.pendingOperations -= source.delta
                val pending = player.pendingOperations
                // A seek from any update in a batch is kept, with its time, until the batch is
                // applied; the flag is cleared further down after it is read.
                if (source.hasSeek) {
                    player.pendingSeekMs = source.seekMs
                    player.pendingSeek = true
                }
                if (pending == 0) {
                    val data = source.periodInfo as PeriodInfo
                    val timeline = data.timeline
                    // Moving from a non-empty timeline to an empty one resets the window index to
                    // -1 and the position to 0.
                    if (!player.currentInfo.timeline.isEmpty() && timeline.isEmpty()) {
                        player.currentWindowIndex = -1
                        player.currentPositionUs = 0L
                    }
                    if (!timeline.isEmpty()) {
                        val playlist = timeline as PlaylistTimeline
                        val windows = Arrays.asList(*playlist.windows)
                        // Windows and period holders must match one to one, in order, before each
                        // holder receives its window; a size mismatch fails the state check.
                        Checks.checkState(windows.size == player.periodHolders.size)
                        for (i in 0 until windows.size) {
                            val holder = player.periodHolders[i] as PeriodHolder
                            holder.timeline = windows[i]
                        }
                    }
                    val hasSeek = player.pendingSeek
                    // This value equals Long.MIN_VALUE + 1 and stays as the requested position
                    // whenever no position is computed below.
                    var requestUs = -9223372036854775807L
                    var index = -1
                    var seekReported = true
                    if (hasSeek) {
                        val bothEmpty = data.timeline.isEmpty() && player.currentInfo.timeline.isEmpty()
                        val samePeriod = data.periodId.equals(player.currentInfo.periodId)
                        val samePosition = data.positionUs == player.currentInfo.windowSequence
                        // The seek is not reported when both timelines are empty, or when the
                        // period id and position are unchanged from the current info.
                        if (bothEmpty || samePeriod && samePosition) {
                            seekReported = false
                        }
                        if (seekReported) {
                            index = player.resolveWindowIndex()
                            if (!timeline.isEmpty() && !data.periodId.isAd()) {
                                val id = data.periodId
                                val uid = id.uid
                                val scratch = player.periodScratch
                                timeline.getPeriod(uid, scratch)
                                // The requested position adds the period's offset to the new
                                // position. Example: a position of 2_000_000 and an offset of
                                // 500_000 give 2_500_000. For an ad period or an empty timeline,
                                // the raw position is used.
                                requestUs = data.positionUs + scratch.offsetUs
                            } else {
                                requestUs = data.positionUs
                            }
                        }
                    } else {
                        seekReported = false
                        index = -1
                        requestUs = -9223372036854775807L
                    }
                    // The seek flag is cleared before the info is applied, so the next batch
                    // starts with no seek.
                    player.pendingSeek = false
                    player.updatePlaybackInfo(
                        data, 1, seekReported, player.pendingSeekMs,
                        requestUs, index, false
                    )
                }
            }
            7 -> {
                val task = target as DownloadTask
                val currentState = argument as TaskResult
                val cb = currentState.callback
                cb.run()
                // The result's own callback runs before the task's state is replaced;
                // onStateChanged then runs with the new state in place.
                task.currentState = currentState
                task.onStateChanged.run()
            }
            8 -> {
                val queue = target as TaskQueue
                val task = argument as DownloadTask
                // Locking the queue makes the moves between active, completed and byKey a single
                // step for any other code that also locks the queue.
                synchronized(queue) {
                    // The copy is taken before this task is added to completed, so the loop below
                    // reprocesses only tasks that had already completed.
                    val snapshotQueue = HashSet(queue.completed)
                    queue.active.remove(task)
                    queue.completed.add(task)
                    val currentState = task.currentState
                    val handle = currentState?.handle
                    // The key mapping is dropped when the task has no state, no handle, or a
                    // Manager that is no longer active.
                    if (currentState == null || handle == null || !(handle.value as Manager).isActive()) {
                        if (task.currentState?.key() != null) {
                            queue.byKey.remove(task.currentState?.key())
                        }
                    }
                    queue.process(task)
                    for (item in snapshotQueue) {
                        queue.process(item)
                    }
                }
            }
            9 -> {
                val loader = target as TypefaceLoader
                loader.onLoaded(argument as Typeface)
            }
            10 -> {
                val bridge = target as AnalyticsBridge
                val event = argument as TrackChangeEvent
                bridge.reporter.reportTrackChangeEvent(event)
            }
            11 -> {
                val bridge = target as AnalyticsBridge
                val event = argument as NetworkEvent
                bridge.reporter.reportNetworkEvent(event)
            }
            12 -> {
                val bridge = target as AnalyticsBridge
                val event = argument as PlaybackErrorEvent
                bridge.reporter.reportPlaybackErrorEvent(event)
            }
            13 -> {
                val bridge = target as AnalyticsBridge
                val metrics = argument as PlaybackMetrics
                bridge.reporter.reportPlaybackMetrics(metrics)
            }
            14 -> {
                val bridge = target as AnalyticsBridge
                val event = argument as PlaybackStateEvent
                bridge.reporter.reportPlaybackStateEvent(event)
            }
            15 -> {
                MetadataViewObserver.a(target as View, argument as MetadataViewObserver)
            }
            16 -> {
                val plugin = target as EffectsPlugin
                val event = argument as PackState
                try {
                    // Any exception from the channel call is logged instead of being thrown out of
                    // run.
                    plugin.channel.invokeMethod("onPackState", EffectsPlugin.packStatusMap(event))
                } catch (t: Throwable) {
                    ErrorLogger.log(t)
                }
            }
            17 -> {
                val result = target as MethodChannel.Result
                val error = argument as CodedException
                // The exception's own code and message become the channel error, with no details.
                result.error(error.code, error.message, null)
            }
            18 -> {
                val result = target as MethodChannel.Result
                val error = argument as Throwable
                // The message joins the exception's class simple name and its message. Example: an
                // IllegalStateException with message "closed" gives "IllegalStateException:
                // closed".
                result.error("E_INTERNAL", error.javaClass.simpleName + ": " + error.message, null)
            }
            19 -> {
                (target as MethodChannel.Result).success(argument as LinkedHashMap<*, *>)
            }
            20 -> {
                val plugin = target as EffectsPlugin
                val request = argument as ModelPayload
                val attachedSession = plugin.session
                // The requested look is applied only when a session is attached and has no base
                // look yet; otherwise the request does nothing.
                if (attachedSession != null && attachedSession.baseLook == null) {
                    plugin.setLook(attachedSession, request.config)
                }
            }
            21 -> {
                val wrapper = target as SessionWrapper
                val lockObject = argument as LockObject
                // The empty synchronized block returns only once the lock object is free, so
                // reporting waits for whoever holds it.
                synchronized(lockObject) {
                    Unit
                }

                val sessionHolder = wrapper.sessionHolder
                val platformInfo = PlatformInfo.description
                val reporter = sessionHolder.session.reporter
                val eventTime = reporter.eventTimeFor(reporter.state.periodId as MediaPeriodKey)
                // The event time is taken for the reporter's current period, and event 1013 is
                // sent with it.
                reporter.sendEvent(eventTime, 1013, ReportCallback(6))
            }
            22 -> {
                val wrapper = target as SessionWrapper
                val request = argument as SeekRequest
                val sessionHolder = wrapper.sessionHolder
                val platformInfo = PlatformInfo.description
                com.google.android.gms.internal.auth.d0_2.i(sessionHolder.session.pending, request)
            }
            23 -> {
                val model = target as FaceMeshModel
                val audioRouting = argument as AudioRouting
                // The routed device can be null, and only a non-null device is passed on, as a
                // kind-24 runner posted to the model's handler.
                val effectiveDevice = audioRouting.routedDevice
                if (effectiveDevice != null) {
                    (model.handler as Handler).post(TaskRunner(24, model, effectiveDevice))
                }
            }
            24 -> {
                val model = target as FaceMeshModel
                val routedDevice = argument as AudioDeviceInfo
                if ((model.routeState as RouteInfo?) != null) {
                    val device = ((model.routeSession as Holder).value as RouteSession).route
                    // The route is updated only when the new device differs from the stored one.
                    // The route's attributes are then resolved again for the new device.
                    if (device != null && !routedDevice.equals(device.device)) {
                        device.device = routedDevice
                        device.update(
                            RouteFactory.resolve(device.context, device.attributes, routedDevice)
                        )
                    }
                }
            }
            25 -> {
                val capturer = target as YuvCapturer
                val latch = argument as CountDownLatch
                try {
                    val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
                    capturer.display = display
                    val version = IntArray(2)
                    // eglInitialize writes the major version into index 0 and the minor version
                    // into index 1 of the same array.
                    EGL14.eglInitialize(capturer.display, version, 0, version, 1)
                    val configs = arrayOfNulls<EGLConfig>(1)
                    // The request is for 8-bit red, green and blue with no alpha, renderable with
                    // OpenGL ES 3 and able to back a pbuffer surface. Only the first matching
                    // config is kept.
                    EGL14.eglChooseConfig(
                        capturer.display,
                        intArrayOf(
                            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 0,
                            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE
                        ),
                        0, configs, 0, 1, IntArray(1), 0
                    )
                    // The new context shares objects with the capturer's existing context and is
                    // created for client version 3.
                    capturer.context = EGL14.eglCreateContext(
                        capturer.display, configs[0], capturer.eglContext,
                        intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE), 0
                    )
                    val eglDisplay = capturer.display
                    // A 1×1 pbuffer is created only so the context has a surface to be made
                    // current on.
                    val surfaceAttribs = intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE)
                    val surface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0)
                    capturer.surface = surface
                    EGL14.eglMakeCurrent(capturer.display, capturer.surface, capturer.surface, capturer.context)
                    capturer.yuvConverter = YuvConverter()
                } finally {
                    // The latch is counted down in finally, so the waiting thread resumes even if
                    // any EGL step above throws.
                    latch.countDown()
                }
            }
            26 -> {
                val holder = target as ResultHolder
                val value = argument
                holder.result.success(value)
            }
            27 -> {
                val first = target as Ref.ObjectRef<Disposable>
                val second = argument as Ref.ObjectRef<Disposable>
                // Both held disposables are disposed in turn, the first ref's element before the
                // second's.
                Disposer.dispose(first.element)
                Disposer.dispose(second.element)
            }
            28 -> {
                val holder = target as HlsPlaylistHolder
                val request = argument as HlsPlaylistRequest
                val holderBundle = holder.trackerHolder
                val bundle = holderBundle.value as PlaylistBundle
                // The playlist state for the request's uri is looked up in the bundle's map by
                // that uri.
                val playlistState = bundle.playlists.byUri[request.uri]
                (playlistState as androidx.media3.exoplayer.hls.playlist.a_2).d(true)
            }
            else -> {
                // This branch handles every kind outside 0 through 28. It sets i to false on the
                // state, then calls e with the uri.
                val state = target as androidx.media3.exoplayer.hls.playlist.a_2
                val uri = argument as Uri
                state.i = false
                state.e(uri)
            }
        }
    }
}
