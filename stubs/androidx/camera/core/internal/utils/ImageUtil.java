// Stand-in for CameraX's ImageUtil: only its encoder failure is used here.
package androidx.camera.core.internal.utils;

public final class ImageUtil {
    private ImageUtil() {}

    public static final class CodecFailedException extends Exception {
        public CodecFailedException(String message) {
            super(message);
        }
    }
}
