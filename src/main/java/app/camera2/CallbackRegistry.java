/*
 * Holds process-wide shared state: one volatile factory reference and a thread-safe, untyped list
 * of listeners.
 */
package app.camera2;

import app.camera.MediaConfigFactory;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CallbackRegistry {
    public static volatile MediaConfigFactory listener;
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
}
