// Stand-in for the Flutter embedding's FlutterLoader: asset lookup keys.
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

public final class FlutterLoader {
    private volatile boolean initialized;

    public void startInitialization(Context applicationContext) {
        // Only sets a flag, unlike Flutter, which loads the engine's native library and reads the
        // app's settings.
        initialized = true;
    }

    /** Runs callback on handler once initialization has finished; it must have been started. */
    public void ensureInitializationCompleteAsync(Context applicationContext, String[] args, Handler handler, Runnable callback) {
        if (!initialized) throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        handler.post(callback);
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }

    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
