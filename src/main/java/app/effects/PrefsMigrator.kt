/*
 * Holds eight untyped fields whose roles depend on which of four constructors built the instance:
 * a limit holder, a parsed .gfx bundle, a preference migration that runs after authentication, or
 * a camera opener. Each method casts the fields to the types that its matching constructor stored.
 * On an instance built another way, those casts throw ClassCastException. onSuccess and onError
 * are the AuthCallback results, and both report through the MigrationCallback given to the
 * migration constructor.
 */
package app.effects

import android.content.SharedPreferences
import app.camera.CameraErrorListener
import app.camera.CameraMetadataProvider
import app.camera.CameraQuirks
import app.camera.CameraStateHandle
import app.camera.DeviceCallback
import app.camera.MetadataLoader
import app.camera.OpenCameraBlock
import app.camera.OpenListener
import app.camera.config.CameraMetadata
import app.camera.config.InteropConfig
import app.camera.core.Threads
import app.camera.core.TimeSource
import app.common.PrefsCopier
import app.limits.LimitConfig
import app.limits.LimitGetter
import app.limits.LimitStore
import app.rules.LimitRules
import app.scope.ScopeRef
import app.storage.AuthCallback
import app.storage.Results
import app.storage.SecureStorage
import app.storage.crypto.CipherHandler
import com.google.android.gms.internal.auth.d0_2
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import javax.crypto.Cipher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class PrefsMigrator : AuthCallback {
    /**
     * The meaning of each field depends on the constructor. For example, callback holds a
     * LimitGetter, an aliases map, a MigrationCallback, or Threads.
     */
    @JvmField val legacyPrefs: Any?
    @JvmField val prefs: Any?
    @JvmField val store: Any?
    @JvmField val migrator: Any?
    @JvmField val callback: Any?
    @JvmField val authenticator: Any?
    @JvmField val cipher: Any?
    @JvmField val entries: Any?

    // Parsed .gfx bundle (second constructor): the manifest and the optional thumbnail bytes.
    internal val manifest: Preset2 get() = cipher as Preset2
    /**
     * The .gfx constructor stores its tail bytes in prefs, and this property returns them.
     */
    val thumbnail: ByteArray? get() = prefs as ByteArray?

    constructor(
        scope: ScopeRef?,
        limitStore: LimitStore?,
        holder: androidx.recyclerview.widget.c_2?,
        current: LimitConfig
    ) {
        // Three LimitGetter views are created over this instance with arguments 1, 0 and 2.
        // minLimit reads the one with argument 0, stored in callback. legacyPrefs starts as an
        // empty LinkedHashMap.
        cipher = scope
        entries = limitStore
        prefs = holder
        authenticator = current
        store = LimitGetter(this, 1)
        callback = LimitGetter(this, 0)
        migrator = LimitGetter(this, 2)
        legacyPrefs = LinkedHashMap<Any?, Any?>()
    }

    internal constructor(
        header: Preset2?,
        body: ByteArray?,
        names: LinkedHashMap<*, *>?,
        offsets: LinkedHashMap<*, *>?,
        tail: ByteArray?,
        groups: LinkedHashMap<*, *>?,
        items: ArrayList<*>?,
        aliases: LinkedHashMap<*, *>?
    ) {
        // The header stored here is what manifest casts back to Preset2.
        cipher = header
        entries = body
        legacyPrefs = names
        authenticator = offsets
        prefs = tail
        store = groups
        migrator = items
        callback = aliases
    }

    constructor(
        storage: SecureStorage?,
        cipher: Cipher?,
        entries: HashMap<*, *>?,
        target: SharedPreferences?,
        source: SharedPreferences?,
        auth: d0_2?,
        legacyHandler: CipherHandler?,
        resultCallback: MigrationCallback?
    ) {
        // Stores everything onSuccess needs: storage, the cipher for the new key, the entries to
        // write, the target and source preferences, auth, the legacy handler and the result
        // callback.
        migrator = storage
        this.cipher = cipher
        this.entries = entries
        prefs = target
        legacyPrefs = source
        authenticator = auth
        store = legacyHandler
        callback = resultCallback
    }

    constructor(
        auth: d0_2?,
        camera2MetadataProvider: CameraMetadataProvider,
        cameraErrorListener: CameraErrorListener,
        camera2Quirks: CameraQuirks,
        timeSource: TimeSource,
        interop: InteropConfig?,
        threads: Threads
    ) {
        cipher = auth
        entries = camera2MetadataProvider
        prefs = cameraErrorListener
        legacyPrefs = camera2Quirks
        authenticator = timeSource
        store = interop
        callback = threads
        // migrator gets a fresh CompletableDeferred, while the other fields hold the collaborators
        // that openCamera passes to CameraStateHandle.
        migrator = kotlinx.coroutines.CompletableDeferred<Any?>()
    }

    /**
     * Wraps the authentication failure and keeps it as the cause. Only an instance from the
     * migration constructor holds a MigrationCallback here.
     */
    override fun onError(e: Exception) {
        (callback as MigrationCallback).onError(
            Exception(
                "Migration cancelled: Biometric authentication failed",
                e
            )
        )
    }

    /**
     * Returns the smaller of the primary and secondary limits, counting each one only when the
     * holder's config reports it. With neither present, the result is Long.MAX_VALUE. For example,
     * primary 500 and secondary 200 give 200.
     */
    fun minLimit(): Long {
        val getter = callback as LimitGetter
        val config = (prefs as androidx.recyclerview.widget.c_2).d as LimitConfig
        var l =
            if (LimitRules.hasPrimaryLimit(config)) LimitRules.primaryLimit(getter) as Long else Long.MAX_VALUE
        l =
            Math.min(l, if (LimitRules.hasSecondaryLimit(config)) LimitRules.secondaryLimit(getter) as Long else Long.MAX_VALUE)
        return l
    }

    suspend fun openCamera(
        cameraId: String,
        attempt: Int,
        timestamp: Long,
        listener: OpenListener,
        deviceCallback: DeviceCallback
    ): Any? {
        val provider = entries as CameraMetadataProvider
        val cache = provider.cache
        // Use the cached metadata if present, else load it on the background context
        var result: Any? = synchronized(cache) {
                provider.cache.get(cameraId) as CameraMetadata?
        }
        if (result == null) {
            // Suspends until MetadataLoader finishes on the provider's background context.
            result = withContext(provider.threads.background, MetadataLoader(provider, cameraId, null))
        }

        val metadata = result as CameraMetadata
        val config = store as InteropConfig
        val handle =
            CameraStateHandle(
                cameraId,
                metadata,
                attempt,
                timestamp,
                authenticator as TimeSource,
                prefs as CameraErrorListener,
                listener,
                legacyPrefs as CameraQuirks,
                callback as Threads,
                deviceCallback,
                config.stateCallback,
                config.sessionCallback
            )
        val block = OpenCameraBlock(this, cameraId, handle, null)
        // Suspends until OpenCameraBlock completes and returns its result.
        return coroutineScope(block)
    }

    override fun onSuccess(o: Any?) {
        // This runs before the try block, so an exception it throws propagates to the caller
        // instead of reaching resultCallback.
        Results.requireSuccess(o)
        val resultCallback = callback as MigrationCallback
        val auth = authenticator as d0_2
        val target = prefs as SharedPreferences
        val storage = migrator as SecureStorage
        try {
            val keys = storage.keyManager
            val context = storage.context
            // The new handler encrypts entries into the target, and then the legacy source
            // preferences are copied over. Both steps finish before any legacy key is deleted.
            val handler =
                keys.createHandler(context, cipher as Cipher)
            SecureStorage.writeAll(entries as HashMap<*, *>, target, handler)
            PrefsCopier.migrate(
                target, legacyPrefs as SharedPreferences,
                auth, storage.config.options
            )
            storage.applyOptions(auth)
            // Deleting the legacy keys is best-effort: failures are swallowed, so the migration
            // still reports success.
            if (storage.keyManager.isLegacyEnabled()) {
                try {
                    storage.keyManager.legacyHandler(context).deleteKey()
                    (store as CipherHandler).deleteKey(context)
                } catch (ignored: Exception) {
                }
            }
            // The new handler is installed only after every write succeeds. An earlier exception
            // goes to onError and leaves the previous handler in place.
            storage.cipherHandler = handler
            resultCallback.onSuccess(null)
        } catch (error: Exception) {
            resultCallback.onError(error)
        }

    }
}
