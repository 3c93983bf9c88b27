/*
 * Exercises TaskRunner2, which dispatches on a kind number to its target: a serial queue, small
 * callbacks, views and menus, library runnables, a timed future, a job service and a player
 * poller. Work the runner posts to the main looper is checked by idling Robolectric's shadow
 * looper. The @Before hook keeps the frame clock from advancing on its own, so those idles stay
 * deterministic.
 */
package app.effects

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.TextureView
import android.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.FastScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.actionbar.PanelPresenter
import app.concurrent.ScheduledTask
import app.concurrent.SerialQueue
import app.jobs.WorkItem
import app.locks.ForceReleaseGuard
import app.playback.PlayerPoller
import app.playback.PolledPlayer
import app.player.PlayerContainer
import app.registry.Builder
import app.registry.Keys
import app.registry.RegistrarHolder
import app.util.Releasable
import app.widget.TouchTarget
import com.google.android.gms.internal.play_billing.O_2
import com.google.android.gms.internal.play_billing.Q_2
import com.google.android.gms.internal.play_billing.h0_2
import com.google.android.gms.tasks.TaskCompletionSource
import io.flutter.plugins.firebase.messaging.JobIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class TaskRunner2KindsTest {
    // Render threads left running by other tests would push the shared clock on at each vsync.
    @Before
    fun clockMovesOnlyWhenTold() = ShadowChoreographer.setFrameDelay(java.time.Duration.ZERO)

    private val context: Context = RuntimeEnvironment.getApplication()
    private val main = Handler(Looper.getMainLooper())

    @Test
    fun serialQueueDrainsInOrderAndSurvivesFailures() {
        val ran = ArrayList<Int>()
        val q = SerialQueue(ArrayDeque<Runnable>().apply {
            add(Runnable { ran += 1 }); add(Runnable { throw RuntimeException("x") }); add(Runnable { ran += 3 })
        })
        // Kind 6 runs every queued runnable in order and skips past the one that throws. It ends
        // with state 1 and one recorded run.
        TaskRunner2(q, 6).run()
        assertEquals(listOf(1, 3), ran)
        assertEquals(1, q.state)
        assertEquals(1L, q.runs)
        // A queue another worker holds is left alone.
        q.state = 4
        q.queue.add(Runnable { ran += 4 })
        TaskRunner2(q, 6).run()
        assertEquals(listOf(1, 3), ran)
    }

    @Test
    fun smallCallbacks() {
        val ran = AtomicBoolean()
        val scheduled = ScheduledTask { ran.set(true) }
        scheduled.handle.set(Unit)
        main.postDelayed(scheduled, 1000)
        // The task has its handle set and is posted with a 1 s delay. Kind 5 cancels it, so idling
        // for 2 s never runs it.
        TaskRunner2(Shadow(scheduled, main, main), 5).run()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertFalse(ran.get())
        val r = Releasable("a", "b")
        // Kind 9 nulls both fields of the Releasable.
        TaskRunner2(r, 9).run()
        assertNull(r.first ?: r.second)
        var released = false
        // Kind 7 fires the loader listener, kind 8 calls the cancel lambda with true, and a runner
        // built without a kind runs the slot action.
        TaskRunner2(app.loader.LoaderListener { released = true }, 7).run()
        var cancelled = false
        TaskRunner2(app.tasks.CancelableTask { cancelled = it; true }, 8).run()
        TaskRunner2(app.actions.SlotAction { ran.set(true) }).run()
        assertTrue(released && cancelled && ran.get())
        val builder = Builder()
        val registered = ArrayList<Any>()
        // Kind 23 resets the builder's mode to 0, puts Keys.DEFAULT at entry 24 and registers it
        // once.
        TaskRunner2(RegistrarHolder(builder, registered), 23).run()
        assertEquals(0, builder.mode)
        assertEquals(Keys.DEFAULT, builder.entries[24])
        assertEquals(listOf(Keys.DEFAULT), registered)
    }

    @Test
    fun viewCallbacks() {
        val container = PlayerContainer(context)
        val tv = TextureView(context)
        container.addView(tv); container.textureView = tv
        // Kind 2 detaches the texture view from the container and clears the reference, leaving
        // the container with no children.
        TaskRunner2(container, 2).run()
        assertEquals(0, container.childCount)
        assertNull(container.textureView)
        val target = TouchTarget(context).apply { pendingRunnable = Runnable {} }
        // Kind 21 drops the pending runnable, and kind 22 opens the overflow of a toolbar that has
        // a menu.
        TaskRunner2(target, 21).run()
        assertNull(target.pendingRunnable)
        val toolbar = Toolbar(context).apply { hasMenu = true }
        TaskRunner2(toolbar, 22).run()
        assertTrue(toolbar.overflowShowing)
    }

    /**
     * Activity whose options menu holds one item; prepare chooses what onPrepareOptionsMenu
     * returns.
     */
    class MenuActivity : Activity() {
        var prepare = true
        override fun onCreateOptionsMenu(menu: Menu): Boolean { menu.add("Item"); return true }
        override fun onPrepareOptionsMenu(menu: Menu) = prepare
    }

    @Test
    fun toolbarMenuIsRebuiltOrClearedOnRefusal() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).create().get()
        val menu = PopupMenu(activity, android.view.View(activity)).menu
        menu.add("stale")
        // Kind 20 rebuilds the menu from the activity, replacing the stale entry with the
        // activity's single item.
        TaskRunner2(PanelPresenter(activity, menu), 20).run()
        assertEquals("Item", menu.getItem(0).title.toString())
        assertEquals(1, menu.size())
        activity.prepare = false
        // When the activity refuses to prepare, the rebuilt menu is emptied instead of shown.
        TaskRunner2(PanelPresenter(activity, menu), 20).run()
        assertEquals(0, menu.size())
    }

    @Test
    fun libraryRunnables() {
        val live = object : LiveData<String>() {}
        live.f = "posted"
        // Kind 12 makes the posted value the live value.
        TaskRunner2(live, 12).run()
        assertEquals("posted", live.value)
        assertTrue(live.f === LiveData.k)

        val scroller = FastScroller().apply { A = 2 }
        scroller.z.setFloatValues(1f); scroller.z.start(); scroller.z.end()
        TaskRunner2(scroller, 13).run()
        assertEquals(3, scroller.A)
        assertEquals(500L, scroller.z.duration)

        val rv = RecyclerView(context).apply { t = true; r = true; measure(0, 0); layout(0, 0, 0, 0) }
        var applied = 0
        rv.pendingUpdates += Runnable { applied++ }
        // Two kind 14 runs, the second after a flag change, apply the pending update exactly once.
        TaskRunner2(rv, 14).run()
        rv.w = true
        TaskRunner2(rv, 14).run()
        assertEquals(1, applied)
        assertTrue(rv.v)

        val grid = StaggeredGridLayoutManager().apply { gapsPending = true }
        // Kind 15 on a grid with pending gaps requests one layout.
        TaskRunner2(grid, 15).run()
        assertEquals(1, grid.layoutRequests)

        val tcs = TaskCompletionSource<String>()
        // Kind 17 fails the task with an IOException whose message is TIMEOUT. The second run, on
        // a source that has already failed, must not throw.
        TaskRunner2(tcs, 17).run()
        assertEquals("TIMEOUT", (tcs.task.exception as IOException).message)
        TaskRunner2(tcs, 17).run()
    }

    @Test
    fun timeoutFutureFailsAndCancelsItsDelegate() {
        val delegate = h0_2()
        val timed = h0_2().apply { h = delegate }
        // Kind 16 fails a timed future whose delegate is still pending, with an error starting
        // "Timed out: ", and cancels the delegate.
        TaskRunner2(timed, 16).run()
        assertTrue(timed.isDone())
        assertTrue((timed.a as Q_2).a.message!!.startsWith("Timed out: "))
        assertTrue((delegate.a as O_2).a)

        // A delegate already done hands its value on.
        val done = h0_2().apply { a = "value" }
        val timed2 = h0_2().apply { h = done }
        val runner = TaskRunner2(timed2, 16)
        runner.run()
        assertEquals("value", timed2.a)
        // The runner clears its target, so a second run does nothing.
        runner.run()
        assertNull(runner.target)
    }

    class Jobs : JobIntentService() {
        val handled = ArrayList<String?>()
        /**
         * Records each handled intent's action, so the order can be checked.
         */
        override fun c(intent: Intent) { handled += intent.action }
    }

    @Test
    fun jobProcessorHandlesQueuedWorkThenFinishesOnMain() {
        val service = Jobs().apply { processing = true }
        val completed = ArrayList<String>()
        // Two work items, named a and b, each recording its own completion.
        for (name in listOf("a", "b")) service.e += object : WorkItem {
            override val intent = Intent(name)
            override fun complete() { completed += name }
        }
        // Kind 11 handles and completes both items in order on the test thread. Processing only
        // clears once the main looper runs the posted finish.
        TaskRunner2(Shadow(service, main, main), 11).run()
        assertEquals(listOf<String?>("a", "b"), service.handled)
        assertEquals(listOf("a", "b"), completed)
        assertTrue(service.processing)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(service.processing)
    }

    @Test
    fun playerPollingCadenceAndForcedRelease() {
        var state = 3
        var playing = true
        val player = object : PolledPlayer {
            override fun windowIndex() = 1
            override fun playbackState() = state
            override fun playWhenReady() = playing
        }
        val poller = PlayerPoller(main, player)
        // One runner is reused, so each run is another poll of the same player.
        val task = TaskRunner2(poller, 24)
        task.run()
        assertEquals(1, poller.lastId)
        val looper = shadowOf(Looper.getMainLooper())
        // While playing in state 3, the next poll is queued 500 ms ahead.
        assertEquals(500L, looper.nextScheduledTaskTime.toMillis() - android.os.SystemClock.uptimeMillis())
        looper.idleFor(java.time.Duration.ofMillis(500))
        playing = false
        state = 2
        task.run()
        // The state switches to 4 before the queued poll fires. Five seconds of idling then leave
        // the looper empty, so polling has stopped.
        state = 4
        looper.idleFor(java.time.Duration.ofSeconds(5))
        assertTrue(looper.isIdle)

        val guard = ForceReleaseGuard("wake").apply { acquire(); acquire() }
        // Kind 99 on a guard acquired twice leaves state 1, and the guard is still held.
        TaskRunner2(guard, 99).run()
        assertEquals(1, guard.state)
        assertTrue(guard.isHeld())
    }

}
