/*
 * Runs TaskRunner kinds against playback, download, surface, player event, audio route, encoder
 * and playlist targets, and checks each kind's effect directly on its targets. Most kinds run
 * synchronously on the test thread. The audio route case posts to the main looper, which the test
 * idles, and the encoder case waits on a real thread's teardown.
 */
package app.effects

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioRouting
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.widget.TextView
import androidx.media3.exoplayer.hls.playlist.a_2
import app.analytics.ReportCallback
import app.audio.RouteInfo
import app.audio.RouteSession
import app.audio.SessionWrapper
import app.camera.ThreadGuard
import app.concurrent.Disposable
import app.events.EventDispatcher
import app.hls.HlsPlaylistHolder
import app.hls.HlsPlaylistRequest
import app.hls.PlaylistBundle
import app.hls.Playlists
import app.playback.PendingUpdate
import app.playback.PeriodHolder
import app.playback.PeriodId
import app.playback.PeriodInfo
import app.playback.PlaybackEngine
import app.playback.PlaylistTimeline
import app.playback.SeekRequest
import app.playback.Timeline
import app.player.EventQueue
import app.player.EventReporter
import app.player.EventTime
import app.player.PlayerHandle
import app.player.PlayerOwner
import app.player.PlayerSession
import app.player.SessionHolder
import app.player.util.HandlerWrapper
import app.source.MediaPeriodKey
import app.tasks.DownloadTask
import app.tasks.Holder
import app.tasks.Manager
import app.tasks.TaskQueue
import app.tasks.TaskResult
import com.facebook.appevents.aam.MetadataViewObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class TaskRunnerKindsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun playbackUpdateWaitsForAllPendingOperationsThenResolvesTheSeek() {
        val uid = "p1"
        val start = PeriodInfo(Timeline(mapOf("p0" to 0L)), PeriodId("p0"), 0L, 0L)
        val holders = listOf(PeriodHolder(), PeriodHolder())
        // Two operations are pending. The first update only records the seek; the second ends the
        // count and applies next.
        val engine = PlaybackEngine(start, holders).apply { pendingOperations = 2 }
        val windows = arrayOf(Timeline(mapOf(uid to 0L)), Timeline(mapOf("p2" to 0L)))
        val next = PeriodInfo(PlaylistTimeline(mapOf(uid to 500_000L), windows), PeriodId(uid), 2_000_000L, 0L)
        // The first update carries 1500 ms, which is still the pendingSeekMs after the second
        // update applies.
        TaskRunner(6, engine, PendingUpdate(1, true, 1500L, next)).run()
        assertSame(start, engine.currentInfo)
        assertTrue(engine.pendingSeek)
        TaskRunner(6, engine, PendingUpdate(1, false, 0L, next)).run()
        assertSame(next, engine.currentInfo)
        // The second holder takes the second window.
        assertSame(windows[1], holders[1].timeline)
        assertTrue(engine.lastSeekReported)
        // 2,500,000 is the next info's 2,000,000 plus the 500,000 that its timeline gives p1.
        assertEquals(2_500_000L, engine.lastRequestUs)
        assertEquals(1500L, engine.pendingSeekMs)
        assertFalse(engine.pendingSeek)
    }

    @Test
    fun downloadStateChangesAndCompletion() {
        val order = ArrayList<String>()
        lateinit var task: DownloadTask
        task = DownloadTask { order += "changed ${task.currentState != null}" }
        // Kind 7 runs the result callback before setting currentState, so only the change listener
        // sees it set.
        TaskRunner(7, task, TaskResult({ order += "callback ${task.currentState != null}" }, null, "k")).run()
        assertEquals(listOf("callback false", "changed true"), order)

        val processed = ArrayList<DownloadTask>()
        val queue = TaskQueue { processed += it }
        val earlier = DownloadTask {}
        val manager = Manager().apply { complete(Unit) }
        task.currentState = TaskResult({}, Holder(manager), "k")
        queue.active += task
        queue.completed += earlier
        queue.byKey["k"] = task
        // Kind 8 removes the task from active and byKey, then processes it, followed by the
        // earlier completed task.
        TaskRunner(8, queue, task).run()
        assertEquals(listOf(task, earlier), processed)
        assertTrue(queue.active.isEmpty() && queue.byKey.isEmpty())
    }

    @Test
    fun plainCallbacks() {
        val events = ArrayList<Any?>()
        // Kind 3 hands each of the dispatcher's events to the listener in order.
        TaskRunner(3, EventDispatcher(listOf("a", "b")), app.events.EventListener { events += it }).run()
        val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        // Kind 4 releases the surface.
        TaskRunner(4, surface, texture).run()
        assertFalse(surface.isValid)
        val guard = ThreadGuard()
        // Kind 5 sets the guard's flag while the runnable runs and clears it afterwards.
        TaskRunner(5, guard, Runnable { events += guard.flag.get() }).run()
        assertNull(guard.flag.get())
        val observer = MetadataViewObserver()
        // The text is trimmed and lowercased before the observer matches it.
        TaskRunner(15, TextView(context).apply { text = " Mail@Example.com " }, observer).run()
        val a = Ref.ObjectRef<Disposable>().apply { element = Disposable { events += "first" } }
        val b = Ref.ObjectRef<Disposable>().apply { element = Disposable { events += "second" } }
        // Kind 27 disposes a's element, then b's.
        TaskRunner(27, a, b).run()
        assertEquals(listOf("a", "b", true, "first", "second"), events)
        assertEquals(listOf("mail@example.com"), observer.matched)
    }

    @Test
    fun playerEventsAndSeekRequests() {
        val reporter = EventReporter()
        val key = MediaPeriodKey("p", 3L)
        // The reporter's current period becomes the period id of the event time.
        reporter.state.periodId = key
        val sent = ArrayList<Triple<EventTime, Int, Any>>()
        reporter.listeners += { t, id, e -> sent += Triple(t, id, e) }
        val session = PlayerSession(reporter)
        val wrapper = SessionWrapper(SessionHolder(session), PlayerOwner(PlayerHandle(EventQueue(HandlerWrapper(Handler(Looper.getMainLooper()))))))
        // Kind 21 reports one event, id 1013, whose payload is a ReportCallback of kind 6.
        TaskRunner(21, wrapper, app.playback.LockObject()).run()
        assertEquals(1013, sent.single().second)
        assertEquals(key, sent.single().first.periodId)
        assertEquals(6, (sent.single().third as ReportCallback).kind)
        val seek = SeekRequest(1000L)
        // Kind 22 queues the seek request on the session.
        TaskRunner(22, wrapper, seek).run()
        assertEquals(listOf<Any?>(seek), session.pending)
    }

    @Test
    fun routedDeviceIsCheckedOnTheRouteHandler() {
        // A wired headset built with Robolectric's builder serves as both the current device and
        // the routed device.
        val headset: AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()
        val updates = ArrayList<Any>()
        val route = RouteInfo(context, AudioAttributes.Builder().build()) { updates += it }
        route.device = headset
        // The model posts route checks to the main looper and reaches the route through its
        // session holder.
        val model = FaceMeshModel(0, false).apply {
            handler = Handler(Looper.getMainLooper()); routeState = route; routeSession = Holder(RouteSession(route))
        }
        var routed: AudioDeviceInfo? = null
        val routing = object : AudioRouting {
            override fun setPreferredDevice(d: AudioDeviceInfo?) = false
            override fun getPreferredDevice(): AudioDeviceInfo? = null
            override fun getRoutedDevice(): AudioDeviceInfo? = routed
            override fun addOnRoutingChangedListener(l: AudioRouting.OnRoutingChangedListener?, h: Handler?) {}
            override fun removeOnRoutingChangedListener(l: AudioRouting.OnRoutingChangedListener?) {}
        }
        // No routed device: nothing is posted.
        TaskRunner(23, model, routing).run()
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        // The routed device is handed to the route thread, where an unchanged device is left alone.
        routed = headset
        TaskRunner(23, model, routing).run()
        // Idling runs the posted check. The device equals the current one, so no update is sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(headset, route.device)
        assertTrue(updates.isEmpty())
    }

    @Test
    fun encoderTeardownReleasesTheWaiter() {
        // A 2×2 encoder whose shader source is an empty main, with a four-slot stats array.
        val enc = FrameEncoder(null, Surface(SurfaceTexture(0)), 2, 2, { "void main() {}" }, java.util.concurrent.atomic.AtomicLongArray(4))
        val start = System.nanoTime()
        enc.release()
        // The latch is counted down by the teardown (kind 1), well before release's 3 s limit.
        assertTrue(System.nanoTime() - start < 2_500_000_000L)
        // Release also leaves the encoder's thread finished.
        assertFalse(enc.thread.isAlive)
    }

    @Test
    fun hlsPlaylistReloads() {
        val uri = Uri.parse("https://example.invalid/a.m3u8")
        val bundle = a_2(uri).apply { i = true }
        val playlists = Playlists().apply { byUri[uri] = bundle }
        // Kind 28 looks up the request's URI in the playlists map and loads that bundle once.
        TaskRunner(28, HlsPlaylistHolder(Holder(PlaylistBundle(playlists))), HlsPlaylistRequest(uri)).run()
        assertEquals(listOf(uri), bundle.loads)
        val other = Uri.parse("https://example.invalid/b.m3u8")
        // Kind 99 on the bundle itself loads another URI, appended after the first.
        TaskRunner(99, bundle, other).run()
        assertEquals(listOf(uri, other), bundle.loads)
        assertTrue(bundle.i)
    }
}
