// Stand-in for the Flutter embedding's FlutterCallbackInformation: a Dart callback found by its handle.
// The engine's handle table is kept here; the host registers the callbacks Dart would have made.
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> CALLBACKS = new ConcurrentHashMap<>();

    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;

    private FlutterCallbackInformation(String callbackName, String callbackClassName, String callbackLibraryPath) {
        this.callbackName = callbackName;
        this.callbackClassName = callbackClassName;
        this.callbackLibraryPath = callbackLibraryPath;
    }

    /** Null for a handle Dart never registered. */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return CALLBACKS.get(handle);
    }

    public static void register(long handle, String callbackName, String callbackClassName, String callbackLibraryPath) {
        // Flutter's class has no register method; a second call with the same handle replaces the
        // earlier entry.
        CALLBACKS.put(handle, new FlutterCallbackInformation(callbackName, callbackClassName, callbackLibraryPath));
    }
}
