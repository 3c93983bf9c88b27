/*
 * Checks the app's thread plumbing: NamedThreadFactory's name and daemon flag for each kind index,
 * the shared look pool, ActionRunnable's error handling and SessionLogger's CSV manifest. Each
 * test stands alone, and the manifest test deletes its file first so the header is written afresh.
 */
package app.effects

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RuntimeThreadsTest {
    private val r = Runnable {}

    @Test
    fun namedThreadsPerKind() {
        val expected = listOf(
            "gravix-preset-loader" to true, "gravix-looks" to true, "gravix-analysis" to false,
            "gravix-looks" to false, "gravix-music" to false, "gravix-music-load" to false,
            "GravixNS-studio" to false, "gravix-fx" to false, "Tika Executor Thread" to false,
            "ExoPlayer:AudioTrackReleaseThread" to false
        )
        // The list index is the kind passed to the factory, so the order must follow the kinds;
        // kinds 1 and 3 share a name, but only kind 1 gives daemon threads.
        expected.forEachIndexed { kind, (name, daemon) ->
            val t = NamedThreadFactory(kind).newThread(r)
            assertEquals(name, t.name)
            assertEquals(daemon, t.isDaemon)
        }
    }

    @Test
    fun lookPoolRunsOnDaemonLookThreads() {
        val pool = ThreadPoolFactory.instance()
        // The callable returns its own thread, so the name and daemon flag checked are those of a
        // pool worker.
        val thread = pool.submit(Callable { Thread.currentThread() }).get(5, TimeUnit.SECONDS)
        pool.shutdown()
        assertEquals("gravix-looks", thread.name)
        assertTrue(thread.isDaemon)
    }

    @Test
    fun actionRunnableKindZeroThrowsOthersSwallow() {
        var ran = 0
        // Kind 1 catches the exception only after the action has run, so ran still counts it.
        ActionRunnable({ ran++ }, 0).run()
        ActionRunnable({ ran++; throw IllegalStateException("boom") }, 1).run()
        assertEquals(2, ran)
        try {
            ActionRunnable({ throw IllegalStateException("boom") }, 0).run()
            throw AssertionError("kind 0 must not swallow")
        } catch (e: IllegalStateException) {
            assertEquals("boom", e.message)
        }
    }

    @Test
    fun sessionManifestHeaderOnceThenRows() {
        val context: Context = RuntimeEnvironment.getApplication()
        val file = File(context.getExternalFilesDir(null), "session_manifest.csv")
        file.delete()
        // Null fields become empty cells and file names are joined with ';'; the header is written
        // only when the file is new.
        SessionLogger.appendSessionRow(context, "20240101_120000", listOf("a.bin", "b.bin"), true, 80, 0.5f, null)
        SessionLogger.appendSessionRow(context, "t2", emptyList(), null, null, null, 1920f)
        val lines = file.readLines()
        assertEquals(
            "tool,timestamp,files,frameW,frameH,frameCount,predictionEnabled,horizonScalePercent,cropLeft,uncroppedSensorW",
            lines[0]
        )
        assertEquals("SAME_TICK_EVIDENCE_DUMP,20240101_120000,a.bin;b.bin,,,,true,80,0.5,", lines[1])
        assertEquals("SAME_TICK_EVIDENCE_DUMP,t2,,,,,,,,1920.0", lines[2])
        assertEquals(3, lines.size)
        assertTrue(SessionLogger.timestamp().matches(Regex("\\d{8}_\\d{6}")))
    }
}
