// Stand-in for CameraX's IncorrectJpegMetadataQuirk: devices whose JPEG buffers start with bad metadata
// before the real image.
package androidx.camera.core.internal.compat.quirk;

public class IncorrectJpegMetadataQuirk {
}
