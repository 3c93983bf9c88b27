// Stand-in for androidx.lifecycle's LifecycleOwner (not served by the registries here).
package androidx.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
