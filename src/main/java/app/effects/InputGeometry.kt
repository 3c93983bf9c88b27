/*
 * Describes how camera frames arrive: a right-angle rotation and a lens side. Mirroring follows
 * from the lens, and construction rejects any other rotation.
 */
package app.effects

// mirrored: true for the front camera.
class InputGeometry(
    @JvmField val rotationDegrees: Int,
    @JvmField val lensFacing: LensFacing
) {
    @JvmField val mirrored: Boolean = (lensFacing == LensFacing.FRONT)

    init {
        // For example, 45 or -90 throws.
        if (!(rotationDegrees == 0 || rotationDegrees == 90 || rotationDegrees == 180 || rotationDegrees == 270)) {
            throw IllegalArgumentException("rotationDegrees must be 0/90/180/270, got $rotationDegrees")
        }
    }

    override fun toString(): String =
        "InputGeometry(rot=$rotationDegrees, lens=$lensFacing, mirrored=$mirrored)"

    companion object {
        /**
         * Front lens at 270 degrees, so mirrored is true.
         */
        val FRONT_UNROTATED = InputGeometry(270, LensFacing.FRONT)
    }
}
