// Stands in for CameraX camera-core's ReadableConfig: a Config that reads through getConfig().
package androidx.camera.core.impl;

import java.util.Set;

public interface ReadableConfig extends Config {
    Config getConfig();

    @Override
    default boolean containsOption(Option<?> id) {
        return getConfig().containsOption(id);
    }

    @Override
    default <ValueT> ValueT retrieveOption(Option<ValueT> id) {
        return getConfig().retrieveOption(id);
    }

    @Override
    default <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing) {
        return getConfig().retrieveOption(id, valueIfMissing);
    }

    @Override
    default Set<Option<?>> listOptions() {
        return getConfig().listOptions();
    }
}
