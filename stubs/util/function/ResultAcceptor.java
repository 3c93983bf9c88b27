// Stand-in for the one-method consumer CameraX hands its results to (androidx.core.util.Consumer,
// under the name the app's merged classes use).
package util.function;

public interface ResultAcceptor {
    void accept(Object value);
}
