// Stand-in for the Flutter engine's DartExecutor: carries messages between plugins and the Dart side.
// The Dart side is played by a host (tests, the example): it sends with dispatchFromDart and sees
// every message a plugin sends toward Dart through its DartSide.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    /** The Dart side: receives what plugins send; may reply through the callback. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    /** A Dart entry point found by callback handle, to run from the given bundle. */
    public static final class DartCallback {
        public final android.content.res.AssetManager androidAssetManager;
        public final String pathToBundle;
        public final io.flutter.view.FlutterCallbackInformation callbackHandle;

        public DartCallback(android.content.res.AssetManager androidAssetManager, String pathToBundle, io.flutter.view.FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    // Dart callbacks this executor was asked to run, in order; the host plays them.
    public final java.util.List<DartCallback> executedCallbacks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile DartSide dartSide;

    public void executeDartCallback(DartCallback dartCallback) {
        // Only records the callback, unlike Flutter, which starts running it on the engine's Dart
        // isolate.
        executedCallbacks.add(dartCallback);
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartSide side = dartSide;
        if (message != null) message.rewind();
        if (side != null) {
            side.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** A message from Dart: handed to the channel's handler; no handler answers null (not implemented). */
    public void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (message != null) message.rewind();
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(message, reply);
    }
}
