// Stand-in for flutter_image_compress's ResultHandler: answers a Flutter call on the main thread.
package com.fluttercandies.flutter_image_compress.core;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.MethodChannel;

public final class ResultHandler {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ResultHandler() {
    }

    public static void a(MethodChannel.Result result, Object payload) {
        // On the main thread this answers at once; the plugin always posts the reply.
        if (Looper.myLooper() == Looper.getMainLooper()) result.success(payload);
        else MAIN.post(() -> result.success(payload));
    }
}
