package camera.compat

import camera.metadata.MetadataView

/** Holds the characteristics of the camera a session runs on. */
class MetadataHolder(val metadata: MetadataView)
