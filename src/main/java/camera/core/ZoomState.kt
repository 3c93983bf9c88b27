package camera.core

/** The camera's zoom, as an index into its zoom steps. */
class ZoomState(val zoomIndex: Int)
