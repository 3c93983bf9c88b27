// Stand-in for the Flutter engine: its messenger, texture registry and plugin registry.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final Plugins plugins = new Plugins();

    public FlutterEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    /** An engine started with extra Dart VM arguments (a background isolate's). */
    public FlutterEngine(Context context, String[] dartVmArgs) {
        // The VM arguments are ignored here, unlike Flutter, which passes them to the Dart VM it
        // starts.
        this(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void destroy() {
        // Only detaches and drops the plugins, unlike Flutter, which also shuts down the native
        // engine and its Dart isolate.
        plugins.removeAll();
    }

    /** The engine's plugin registry: attaches each plugin once, and to the activity while one is attached. */
    public final class Plugins {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> registered = new LinkedHashMap<>();
        private ActivityPluginBinding activityBinding;

        public void add(FlutterPlugin plugin) {
            if (registered.containsKey(plugin.getClass())) return;
            registered.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return registered.containsKey(pluginClass);
        }

        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return registered.get(pluginClass);
        }

        public void removeAll() {
            detachFromActivity();
            for (FlutterPlugin plugin : registered.values()) {
                plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(context, FlutterEngine.this));
            }
            registered.clear();
        }

        public ActivityPluginBinding attachToActivity(Activity activity) {
            activityBinding = new ActivityPluginBinding(activity);
            for (FlutterPlugin plugin : registered.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
            return activityBinding;
        }

        public void detachFromActivity() {
            if (activityBinding == null) return;
            activityBinding = null;
            for (FlutterPlugin plugin : registered.values()) {
                if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }

        public ActivityPluginBinding getActivityBinding() {
            return activityBinding;
        }
    }
}
