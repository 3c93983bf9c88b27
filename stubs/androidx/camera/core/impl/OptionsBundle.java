// Stand-in for CameraX's androidx.camera.core.impl.OptionsBundle: an immutable option map.
package androidx.camera.core.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;

public class OptionsBundle implements Config {
    protected final LinkedHashMap<Option<?>, Object> values = new LinkedHashMap<>();
    protected final LinkedHashMap<Option<?>, OptionPriority> priorities = new LinkedHashMap<>();

    OptionsBundle() {
    }

    /** A copy of every option of [config] with its priority. */
    public static OptionsBundle from(Config config) {
        // Always a fresh copy here; CameraX hands back an argument that is already a plain
        // OptionsBundle.
        OptionsBundle b = new OptionsBundle();
        b.copyFrom(config);
        return b;
    }

    public static OptionsBundle emptyBundle() {
        return new OptionsBundle();
    }

    void copyFrom(Config config) {
        for (Option<?> o : config.listOptions()) {
            values.put(o, config.retrieveOption(o));
            // Priorities travel only between bundles; other configs give OPTIONAL.
            priorities.put(o, config instanceof OptionsBundle ? ((OptionsBundle) config).getOptionPriority(o) : OptionPriority.OPTIONAL);
        }
    }

    @Override
    public boolean containsOption(Option<?> id) {
        return values.containsKey(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT retrieveOption(Option<ValueT> id) {
        if (!values.containsKey(id)) throw new IllegalArgumentException("Option does not exist: " + id);
        return (ValueT) values.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing) {
        return values.containsKey(id) ? (ValueT) values.get(id) : valueIfMissing;
    }

    @Override
    public Set<Option<?>> listOptions() {
        // Insertion order here; CameraX lists options sorted by their id.
        return Collections.unmodifiableSet(values.keySet());
    }

    public OptionPriority getOptionPriority(Option<?> opt) {
        OptionPriority p = priorities.get(opt);
        if (p == null) throw new IllegalArgumentException("Option does not exist: " + opt);
        return p;
    }
}
