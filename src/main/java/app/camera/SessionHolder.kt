/*
 * The field is volatile, so a session set on one thread is seen by all.
 */
package app.camera

/** Holds the camera session requests currently go to; null while none is attached. */
class SessionHolder {
    @Volatile var session: CameraSession? = null
}
