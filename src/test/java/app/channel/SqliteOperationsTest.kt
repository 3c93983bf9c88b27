/*
 * Checks the two ways a database operation can reply. MethodCallWrapper answers directly on a
 * MethodChannel.Result. MapMethodCall, built from one map entry of a batch, holds its outcome
 * until appendResult or appendError adds it to a shared output list. Both read the method name and
 * arguments the same way, and both report errors under the sqlite_error code.
 */
package app.channel

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SqliteOperationsTest {
    /**
     * Each reply is stored as a list starting with its kind, so both order and arguments can be
     * compared as plain values.
     */
    private class Recorder : MethodChannel.Result {
        val replies = ArrayList<List<Any?>>()
        override fun success(result: Any?) { replies += listOf("success", result) }
        override fun error(code: String, message: String?, details: Any?) { replies += listOf("error", code, message, details) }
        override fun notImplemented() { replies += listOf("notImplemented") }
    }

    @Test
    fun methodCallOperationRepliesOnTheChannel() {
        val result = Recorder()
        val op = MethodCallWrapper(MethodCall("query", mapOf("sql" to "SELECT 1", "id" to 3)), result)
        assertEquals("query", op.method())
        assertEquals("SELECT 1", op.argument("sql"))
        // A call that comes straight from the channel never suppresses its reply.
        assertEquals(false, op.isSuppressReply)
        op.success(listOf(1))
        // The first argument becomes the error details and the second the message.
        op.error(mapOf("sql" to "SELECT 1"), "no such table: t")
        assertEquals(listOf("success", listOf(1)), result.replies[0])
        // Errors always carry the sqlite_error code, the message, then the details.
        assertEquals(listOf("error", "sqlite_error", "no such table: t", mapOf("sql" to "SELECT 1")), result.replies[1])
    }

    @Test
    fun batchOperationsAppendResultAndErrorEntries() {
        val out = ArrayList<Any?>()
        // The method name comes from the map's method key and the arguments from the same map;
        // false lets the outcome be appended.
        val ok = MapMethodCall(mapOf("method" to "insert", "sql" to "INSERT"), false)
        assertEquals("insert", ok.method())
        assertEquals("INSERT", ok.argument("sql"))
        ok.success(7L)
        ok.appendResult(out)
        val failed = MapMethodCall(mapOf("method" to "execute"), false)
        failed.error(listOf("arg"), "constraint failed")
        failed.appendError(out)
        assertEquals(mapOf("result" to 7L), out[0])
        assertEquals(
            mapOf("error" to mapOf("code" to "sqlite_error", "message" to "constraint failed", "data" to listOf("arg"))),
            out[1],
        )
    }

    @Test
    fun batchEntriesWithNoResultAddNothing() {
        val out = ArrayList<Any?>()
        // With suppression on, neither a result nor an error is written into the batch output.
        val op = MapMethodCall(mapOf("method" to "update"), true)
        assertTrue(op.isSuppressReply)
        op.success(1)
        op.appendResult(out)
        op.error(null, "x")
        op.appendError(out)
        assertTrue(out.isEmpty())
    }
}
