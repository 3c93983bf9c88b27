/*
 * Checks two helpers. awaitResult suspends on a Manager until it is completed and returns its
 * value. FallbackTask.recover returns a non-null given value as is; with none and no error it uses
 * the primary supplier, built once and then reused. With an error it awaits the secondary
 * supplier's Deferred, and falls back to the default when that supplier gives null.
 */
package app.camera

import app.tasks.Manager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.function.Supplier

class TaskValuesTest {
    @Test
    fun awaitResultReturnsTheManagersValue() = runBlocking {
        val manager = Manager()
        val waiting = async { awaitResult(manager) }
        // Lets the waiting coroutine start, so the manager is active before it is completed.
        yield()
        assertTrue(manager.isActive())
        manager.complete("ready")
        assertEquals("ready", waiting.await())
        assertFalse(manager.isActive())
    }

    @Test
    fun recoverFallsBackThroughTheProviders() = runBlocking {
        var made = 0
        val late = CompletableDeferred<Any?>()
        val task = FallbackTask(Supplier { made++; "primary" }, Supplier { late }, Supplier { "default" })
        assertEquals("given", task.recover("given", null))
        assertEquals("primary", task.recover(null, null))
        assertEquals("primary", task.recover(null, null))
        assertEquals(1, made)
        // On an error the secondary value is awaited while it is still being computed.
        val recovered = async { task.recover(null, IllegalStateException()) }
        yield()
        late.complete("secondary")
        assertEquals("secondary", recovered.await())
        // The error is non-null, so the primary 0 is skipped; the secondary supplies null, which
        // leaves the default.
        assertEquals("default", FallbackTask(Supplier { 0 }, Supplier { null }, Supplier { "default" }).recover(null, "error"))
    }
}
