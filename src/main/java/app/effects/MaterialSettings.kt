package app.effects

/**
 * PBR material settings.
 */
class MaterialSettings(
   val color: DoubleArray = doubleArrayOf(1.0, 1.0, 1.0, 1.0),
   val metallic: Double = 1.0,
   val roughness: Double = 1.0,
   /** Texture index, or -1 for no texture. */
   val textureIndex: Int = -1,
   val alphaMode: String = "OPAQUE",
   val alphaCutoff: Double = 0.5,
   val doubleSided: Boolean = false,
   val emissive: DoubleArray = doubleArrayOf(0.0, 0.0, 0.0),
)
