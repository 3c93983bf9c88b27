/*
 * Coroutine blocks that load camera metadata and open cameras. MetadataLoader reuses previous
 * metadata or reads the camera's characteristics, then caches the result under the cache's lock.
 * OpenCameraBlock finds the provider and handler in a PrefsMigrator's entries and callback and
 * opens the camera with a CameraStateHandle, whose reports go out through the small listener
 * interfaces here.
 */
package app.camera

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import app.camera.config.CameraMetadata
import app.camera.core.Threads
import app.effects.PrefsMigrator
import kotlinx.coroutines.CoroutineScope

/** Reads camera metadata, keeping each camera's in [cache]. */
class CameraMetadataProvider(val cameraManager: CameraManager, val threads: Threads) {
    /**
     * A plain HashMap, so every reader and writer must synchronize on it, as MetadataLoader does.
     */
    val cache = HashMap<String, CameraMetadata>()
}

/** Reads one camera's metadata on the background context and caches it. */
class MetadataLoader(
    private val provider: CameraMetadataProvider,
    private val cameraId: String,
    private val previous: CameraMetadata?
) : suspend (CoroutineScope) -> CameraMetadata {
    override suspend fun invoke(scope: CoroutineScope): CameraMetadata {
        val metadata = previous ?: CameraMetadata(cameraId, provider.cameraManager.getCameraCharacteristics(cameraId))
        synchronized(provider.cache) { provider.cache[cameraId] = metadata }
        return metadata
    }
}

/** Opens the camera with [handle] as its state callback; the result is the handle. */
class OpenCameraBlock(
    private val opener: PrefsMigrator,
    private val cameraId: String,
    private val handle: CameraStateHandle,
    private val previous: Any?
) : suspend (CoroutineScope) -> Any? {
    @Suppress("MissingPermission")
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Throws ClassCastException unless entries holds a CameraMetadataProvider and callback
        // holds a Threads.
        val provider = opener.entries as CameraMetadataProvider
        provider.cameraManager.openCamera(cameraId, handle, (opener.callback as Threads).handler)
        // openCamera returns before the camera opens; the handle hears the result later on that
        // handler.
        return handle
    }
}

/** Told camera errors by id; [error] as CameraDevice.StateCallback.ERROR_*, -1 for disconnects. */
fun interface CameraErrorListener {
    fun onCameraError(cameraId: String, error: Int)
}

/** Device quirks that change how a camera is opened. */
class CameraQuirks(val names: Set<String>)

/** Told when an open attempt succeeded. */
fun interface OpenListener {
    fun onOpened(cameraId: String, attempt: Int)
}

/** Receives the opened device. */
fun interface DeviceCallback {
    fun onDevice(device: CameraDevice?)
}
