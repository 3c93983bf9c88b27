/*
 * Covers three roles of PrefsMigrator, each built through its own constructor. The first picks the
 * smaller of two optional limits. The second moves entries from a source SharedPreferences file
 * into an encrypted target once biometric authentication reports back through the
 * MigrationCallback methods onSuccess and onError, and the Outcome recorder captures what it
 * reports. The third opens a camera with metadata fetched through CameraMetadataProvider, on a
 * Threads pair whose handler posts must be drained before the opened state is checked.
 */
package app.effects

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.c_2
import app.camera.CameraMetadataProvider
import app.camera.CameraQuirks
import app.camera.CameraStateHandle
import app.camera.config.InteropConfig
import app.camera.core.Threads
import app.limits.LimitConfig
import app.limits.LimitStore
import app.scope.ScopeRef
import app.storage.SecureStorage
import app.storage.StorageConfig
import app.storage.crypto.KeyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class PrefsMigratorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Only the LimitConfig placed in the holder carries the limits under test; the one passed
     * directly has both unset.
     */
    private fun limits(primary: Long?, secondary: Long?): PrefsMigrator {
        val holder = c_2()
        holder.d = LimitConfig(primary, secondary)
        return PrefsMigrator(ScopeRef("s"), LimitStore(), holder, LimitConfig(null, null))
    }

    @Test
    fun minLimitTakesTheSmallerSetLimit() {
        assertEquals(5L, limits(9L, 5L).minLimit())
        assertEquals(9L, limits(9L, null).minLimit())
        // With neither limit set the result falls back to Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, limits(null, null).minLimit())
    }

    /**
     * Records which MigrationCallback method the migrator finally calls, so each test can check
     * the reported outcome.
     */
    private class Outcome : MigrationCallback {
        var success = false
        var error: Exception? = null
        override fun onSuccess(result: Any?) { success = true }
        override fun onError(e: Exception) { error = e }
    }

    private fun migration(outcome: Outcome, legacy: Boolean): Pair<PrefsMigrator, SecureStorage> {
        // A fresh random AES key is made on each run, so the test checks only that the stored
        // value differs from the plain one, not its exact ciphertext.
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey())
        val storage = SecureStorage(context, KeyManager("k", legacy), StorageConfig(emptyMap()))
        val target = context.getSharedPreferences("target", 0)
        val source = context.getSharedPreferences("source", 0)
        // commit() writes synchronously, so the source holds both entries before the migrator
        // reads it.
        source.edit().putString("old", "v").putString("token", "legacy").commit()
        val m = PrefsMigrator(storage, cipher, hashMapOf("token" to "secret"), target, source, com.google.android.gms.internal.auth.d0_2(null, null, null), null, outcome)
        return m to storage
    }

    @Test
    fun successfulAuthMigratesAndSwapsTheHandler() {
        val outcome = Outcome()
        val (m, storage) = migration(outcome, legacy = false)
        m.onSuccess("ok")
        assertTrue(outcome.success)
        val target = context.getSharedPreferences("target", 0)
        // The new entry is stored encrypted; the legacy-only entry is copied; the source is emptied.
        assertTrue(target.getString("token", null) != "secret" && target.getString("token", null) != null)
        assertEquals("v", target.getString("old", null))
        assertTrue(context.getSharedPreferences("source", 0).all.isEmpty())
        assertNotNull(storage.cipherHandler)
    }

    @Test
    fun failuresReachTheCallback() {
        val outcome = Outcome()
        val (m, storage) = migration(outcome, legacy = true)
        // Legacy enabled with no cipher handler to delete: the error is ignored.
        m.onSuccess(null)
        assertTrue(outcome.success)
        // A failed authentication is wrapped with the original exception kept as cause, and
        // reported through onError instead of thrown.
        m.onError(IllegalStateException("cancelled"))
        assertEquals("Migration cancelled: Biometric authentication failed", outcome.error!!.message)
        assertEquals("cancelled", outcome.error!!.cause!!.message)
        try {
            // An exception handed to onSuccess as the result is thrown back to the caller with its
            // message unchanged, not routed to the callback.
            m.onSuccess(RuntimeException("auth failed"))
            throw AssertionError("a failed result must throw")
        } catch (e: RuntimeException) {
            assertEquals("auth failed", e.message)
        }
        assertNotNull(storage.cipherHandler)
    }

    @Test
    fun opensTheCameraWithCachedOrLoadedMetadata() {
        val manager = context.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Unconfined runs coroutine work on the calling thread, while camera callbacks go through
        // the main-looper handler.
        val threads = Threads(Dispatchers.Unconfined, Handler(Looper.getMainLooper()))
        val provider = CameraMetadataProvider(manager, threads)
        val errors = ArrayList<Int>()
        val opened = ArrayList<Int>()
        val m = PrefsMigrator(
            null, provider, { _, e -> errors += e }, CameraQuirks(emptySet()), { 1000L },
            InteropConfig(null, null), threads
        )
        // Attempt 2 with a start time of 400 ms: the clock lambda always returns 1000 ms, which
        // gives the 600 ms open duration asserted below.
        val handle = runBlocking { m.openCamera("0", 2, 400L, { _, attempt -> opened += attempt }, { }) } as CameraStateHandle
        // Drains the main looper so that the shadow camera's open callback reaches the handle
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(provider.cache["0"])
        assertEquals(listOf(2), opened)
        assertEquals(600L, handle.openDurationMs)
        assertNotNull(handle.device)
        // An ERROR_CAMERA_DEVICE report clears the handle's device and forwards the code to the
        // error lambda.
        handle.onError(handle.device!!, android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_DEVICE)
        assertNull(handle.device)
        assertEquals(listOf(android.hardware.camera2.CameraDevice.StateCallback.ERROR_CAMERA_DEVICE), errors)
    }
}
