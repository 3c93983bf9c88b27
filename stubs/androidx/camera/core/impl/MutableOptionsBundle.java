// Stand-in for CameraX's androidx.camera.core.impl.MutableOptionsBundle: an option map that takes
// inserts; a stronger priority is never replaced by a weaker one.
package androidx.camera.core.impl;

public final class MutableOptionsBundle extends OptionsBundle implements MutableConfig {
    private MutableOptionsBundle() {
    }

    public static MutableOptionsBundle create() {
        return new MutableOptionsBundle();
    }

    public static MutableOptionsBundle from(Config config) {
        MutableOptionsBundle b = new MutableOptionsBundle();
        b.copyFrom(config);
        return b;
    }

    @Override
    public <ValueT> void insertOption(Option<ValueT> opt, ValueT value) {
        insertOption(opt, OptionPriority.OPTIONAL, value);
    }

    @Override
    public <ValueT> void insertOption(Option<ValueT> opt, OptionPriority priority, ValueT value) {
        OptionPriority old = priorities.get(opt);
        // Enum order is strength order: ALWAYS_OVERRIDE beats REQUIRED beats OPTIONAL.
        if (old != null && old.ordinal() < priority.ordinal()) return;
        values.remove(opt);
        values.put(opt, value);
        priorities.put(opt, priority);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT removeOption(Option<ValueT> opt) {
        priorities.remove(opt);
        return (ValueT) values.remove(opt);
    }
}
