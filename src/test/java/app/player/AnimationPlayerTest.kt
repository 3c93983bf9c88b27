/*
 * Robolectric tests that play fake video containers through a PlayerView and check the listener's
 * event order, the frame timer, the stats size and what stop does, then call TaskRunner and
 * ViewAction by integer case for credential callbacks, preferences, a datastore path, a capture
 * URI and a progress check. animation() registers video metadata for a path before the container
 * is built. idleUntil pumps the main looper until a condition holds. All views share one activity.
 */
package app.player

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import app.credentials.CredentialCallback
import com.google.android.gms.internal.auth.d0_2
import credentialsource.CredentialSource
import credentialstore.CredentialStore
import evaluation.Evaluator
import kotlin.jvm.internal.Ref
import listener.PlayerListener
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import progress.ProgressTimer
import progress.ProgressTracker
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AnimationPlayerTest {
    /**
     * Each view() call sets a new content view on this one activity, so the newest view replaces
     * the one before it.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun animation(name: String, frames: Int): d0_2 {
        val path = File(activity.cacheDir, name).path
        // No file is written: ShadowMediaMetadataRetriever answers by path, so the metadata must
        // be registered before anything reads it. The duration is 40 per frame, so 3 frames give
        // "120".
        for ((key, value) in listOf(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "720",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "640",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to "$frames",
            MediaMetadataRetriever.METADATA_KEY_DURATION to "${frames * 40}")) {
            ShadowMediaMetadataRetriever.addMetadata(path, key, value)
        }
        return d0_2(File(path), null, null)
    }

    /**
     * Each callback appends one string, so the test can assert the exact order. The copy-on-write
     * list lets the test read seen while entries are still being appended, without a
     * ConcurrentModificationException.
     */
    private class Events : PlayerListener {
        val seen = CopyOnWriteArrayList<String>()
        override fun onStart() { seen += "start" }
        override fun onStop() { seen += "stop" }
        override fun onError(errorType: Int, errorMsg: String) { seen += "error $errorType" }
        override fun onComplete() { seen += "complete" }
        override fun onFrame(frameIndex: Int, descriptor: PlayerConfig) { seen += "frame $frameIndex" }
        override fun onConfigure(descriptor: PlayerConfig): Boolean { seen += "config ${descriptor.w}x${descriptor.h}"; return true }
    }

    /**
     * Returns quietly after 10 s even if done() never holds, so a timeout shows up as the
     * following assertion failing. The 5 ms sleep lets work off the main looper move forward
     * between pumps.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    private fun view(): PlayerView = PlayerView(activity).also { activity.setContentView(it) }

    @Test
    fun playsAnAnimationToItsListener() {
        val view = view()
        val events = Events()
        view.listener = events
        view.player.fps = 50
        val container = animation("a.mp4", 3)
        view.startPlay(container)
        idleUntil { "stop" in events.seen }
        // Config comes before start, there is one frame event per frame (0..2), and complete comes
        // before stop.
        assertEquals(listOf("config 720x640", "start", "frame 0", "frame 1", "frame 2", "complete", "stop"), events.seen)
        // With fps = 50 the expected interval is 20_000, which is 1_000_000 / 50.
        assertEquals(20_000L, view.player.renderer!!.frameTimer().interval)
        assertEquals(720 to 640, view.statsRecorder.width to view.statsRecorder.height)
        assertEquals(container, view.pendingContainer)
        assertEquals(container, view.player.decoder!!.current)
        // Once playback ends, the container stays as both the pending one and the decoder's
        // current one, and the decoding flag is cleared.
        assertFalse(view.player.decoding)
    }

    @Test
    fun startNeedsAVisibleIdlePlayer() {
        val hidden = view()
        hidden.visibility = View.INVISIBLE
        hidden.startPlay(animation("b.mp4", 2))
        // Flushes anything startPlay posted, so a null renderer means the hidden view never
        // started playback.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(hidden.player.renderer)

        val busy = view()
        busy.player.decoding = true
        // Case 0 is run directly, without startPlay. With decoding already true it must leave no
        // renderer.
        TaskRunner(0, busy, animation("c.mp4", 2))()
        assertNull(busy.player.renderer)
    }

    @Test
    fun stopEndsPlaybackWithoutCompleting() {
        val view = view()
        val events = Events()
        view.listener = events
        view.player.fps = 20
        // At fps 20, 400 frames take far longer than the test, so the stop lands partway through
        // playback.
        view.startPlay(animation("d.mp4", 400))
        idleUntil { "frame 1" in events.seen }
        view.stopPlay()
        idleUntil { "stop" in events.seen }
        assertFalse("complete" in events.seen)
        // Fewer than 100 events shows playback ended long before all 400 frames.
        assertTrue(events.seen.size < 100)
        // The renderer is kept after stop, with its stop flag set, instead of being cleared.
        assertTrue(view.player.renderer!!.stopRequested)
    }

    @Test
    fun forwarderRecordsSizeWithoutListener() {
        val view = view()
        val forwarder = ViewAction(view, 0)() as CallbackForwarder
        // Without a listener, the forwarder still returns true and still records the size.
        assertTrue(forwarder.onConfigure(PlayerConfig(320, 240, 30, 1)))
        assertEquals(320 to 240, view.statsRecorder.width to view.statsRecorder.height)
        view.addView(View(activity))
        // Case 1 removes every child view, including the one just added.
        ViewAction(view, 1)()
        assertEquals(0, view.childCount)
    }

    @Test
    fun credentialOutcomesReachTheirCallback() {
        val got = mutableListOf<Any?>()
        val callback = object : CredentialCallback {
            override fun onResult(result: Any?) { got += result }
            override fun onCredentialError(error: Any?) { got += error }
        }
        // Both executors run tasks inline, so every callback has fired before the assertion. Both
        // callback methods append to one list, so the test checks values and order, not which
        // method got them.
        val source = CredentialSource({ it.run() }, callback)
        val store = CredentialStore({ it.run() }, callback)
        val response = P0.n_2("credential")
        // What reaches the callback is the ref's element, not the ref itself.
        val ref = Ref.ObjectRef<Any?>().apply { element = "held error" }
        val unknown = GetCredentialUnknownException("unknown")
        val unsupported = GetCredentialUnsupportedException("unsupported")
        TaskRunner(2, source, response)()
        TaskRunner(3, source, ref)()
        TaskRunner(4, source, unknown)()
        TaskRunner(5, source, unknown)()
        TaskRunner(6, store, response)()
        TaskRunner(7, store, ref)()
        TaskRunner(8, store, unsupported)()
        TaskRunner(9, store, unknown)()
        TaskRunner(10, store, unsupported)()
        assertEquals(listOf(response, "held error", unknown, unknown, response, "held error", unsupported, unknown, unsupported), got)
    }

    @Test
    fun smallTasks() {
        var seen: Any? = null
        // With a lambda and a ref, the lambda receives the ref's element, 7.
        TaskRunner({ v: Any? -> seen = v }, Ref.ObjectRef<Any?>().apply { element = 7 })()
        assertEquals(7, seen)

        // Committing through the returned preferences and reading back through Context shows that
        // case 11 opens the same private preferences file by name.
        val prefs = TaskRunner(11, activity, "player_prefs")() as android.content.SharedPreferences
        prefs.edit().putInt("k", 1).commit()
        assertEquals(1, activity.getSharedPreferences("player_prefs", Context.MODE_PRIVATE).getInt("k", 0))
        assertEquals(File(activity.filesDir, "datastore/settings.preferences_pb"),
            TaskRunner(13, activity, storage.StoreName("settings"))())

        val settings = camera.video.CaptureSettings()
        val uri = android.net.Uri.parse("file:///clip.mp4")
        // Case 12 copies the dispatcher's URI into the capture settings.
        TaskRunner(12, results.ResultHolder(resultdispatch.ResultDispatcher(uri)), app.camera2.ResultConsumer(settings, 4))()
        assertEquals(uri, settings.outputUri)

        val tracker = ProgressTracker(ProgressTimer(Evaluator<samples.Sample> { it.timeMs }))
        val now = tracker.timer.elapsed()
        // The sample 1_000 past elapsed() passes and the one 50 past fails, so case 14's cutoff
        // lies between those offsets.
        assertEquals(true, TaskRunner(14, tracker, samples.Sample(now + 1_000))())
        assertEquals(false, TaskRunner(14, tracker, samples.Sample(now + 50))())
    }
}
