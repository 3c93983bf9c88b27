/*
 * get forwards to CameraCharacteristics.get, so a key the camera does not report returns null.
 */
package camera.metadata

import android.hardware.camera2.CameraCharacteristics

/** Read access to one camera's characteristics. */
class MetadataView(val characteristics: CameraCharacteristics) {
    fun <T> get(key: CameraCharacteristics.Key<T>): T? = characteristics.get(key)
}
