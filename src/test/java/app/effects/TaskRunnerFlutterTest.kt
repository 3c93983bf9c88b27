/*
 * Checks how TaskRunner answers a Flutter MethodChannel. Kinds 17 and 18 reply with errors, kinds
 * 19 and 26 with successes, and a hosted app's channel both replies to calls and pushes pack
 * state.
 */
package app.effects

import app.camera2.CodedException
import app.packs.PackFailed
import app.packs.PackManager
import app.results.ResultHolder
import com.gcparty.app.AppHost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskRunnerFlutterTest {
    /**
     * Records every reply in order, storing an error as its code, message and details.
     */
    private class Recorder : MethodChannel.Result {
        val got = ArrayList<Any?>()
        override fun success(result: Any?) { got += result }
        override fun error(code: String, message: String?, details: Any?) { got.add(listOf(code, message, details)) }
        override fun notImplemented() { got += "notImplemented" }
    }

    @Test
    fun repliesOfEachShape() {
        val r = Recorder()
        TaskRunner(17, r, CodedException("E_LOOK", "no such look")).run()
        // A plain exception becomes code E_INTERNAL with the message "SimpleName: message" and
        // null details.
        TaskRunner(18, r, IllegalStateException("boom")).run()
        TaskRunner(19, r, linkedMapOf("a" to "x")).run()
        // Kind 26 replies through the holder's result instead of a result passed in directly.
        TaskRunner(26, object : ResultHolder { override val result = r }, 7L).run()
        assertEquals(
            listOf(listOf("E_LOOK", "no such look", null), listOf("E_INTERNAL", "IllegalStateException: boom", null), mapOf("a" to "x"), 7L),
            r.got
        )
    }

    @Test
    fun lookResultsAndPackStateReachDart() {
        val host = AppHost.start()
        // Prefetch replies through TaskRunner 0 -> 19 on the plugin's handler; a refused URL maps to null.
        assertEquals(AppHost.Reply.Success(mapOf("http://127.0.0.1/a.gfx" to null)),
            host.call("gravix_effects", "prefetchLooks", mapOf("urls" to listOf("http://127.0.0.1/a.gfx"))))
        assertEquals(AppHost.Reply.Success(true), host.call("gravix_effects", "clearLookCache"))
        assertEquals(AppHost.Reply.Success(0L), host.call("gravix_effects", "lookCacheSize"))
        // A pack state change is pushed as onPackState (TaskRunner 16).
        PackManager.listeners.forEach { it(PackFailed("E_NET", "offline")) }
        val push = "gravix_effects" to ("onPackState" to mapOf("state" to "failed", "code" to "E_NET", "message" to "offline"))
        // The push reaches the host asynchronously, so the test idles for up to 2000 before
        // checking.
        host.idleUntil(2000) { push in host.sent }
        assertTrue(push in host.sent)
    }
}
