package app.camera

/** A camera control that follows the current camera session. */
interface CameraSessionControl {
    /** Called with each new session, and with null when the camera goes away. */
    fun attach(session: CameraSession?)

    /** Called when the camera is no longer active: pending operations fail. */
    fun reset()
}
