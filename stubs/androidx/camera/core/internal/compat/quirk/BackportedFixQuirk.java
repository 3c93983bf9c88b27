// Stands in for CameraX camera-core's BackportedFixQuirk; a is its (minified) shared instance, and reading it
// loads the class.
package androidx.camera.core.internal.compat.quirk;

public final class BackportedFixQuirk {
    public static final BackportedFixQuirk a = new BackportedFixQuirk();
}
