// Stand-in for CameraX's androidx.camera.core.impl.Config: a read-only set of typed options.
package androidx.camera.core.impl;

import java.util.Set;

public interface Config {
    boolean containsOption(Option<?> id);

    /** Throws IllegalArgumentException when the option is absent. */
    <ValueT> ValueT retrieveOption(Option<ValueT> id);

    <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing);

    Set<Option<?>> listOptions();

    enum OptionPriority { ALWAYS_OVERRIDE, REQUIRED, OPTIONAL }

    /** An option key: equal by id. */
    final class Option<T> {
        private final String id;
        private final Class<?> valueClass;
        private final Object token;

        private Option(String id, Class<?> valueClass, Object token) {
            this.id = id;
            this.valueClass = valueClass;
            this.token = token;
        }

        public static <T> Option<T> create(String id, Class<?> valueClass) {
            return new Option<>(id, valueClass, null);
        }

        public static <T> Option<T> create(String id, Class<?> valueClass, Object token) {
            return new Option<>(id, valueClass, token);
        }

        public String getId() { return id; }

        public Class<?> getValueClass() { return valueClass; }

        public Object getToken() { return token; }

        @Override
        public boolean equals(Object o) {
            // Only the id is compared, unlike CameraX's Option, whose equality also covers the
            // value class and token.
            return o instanceof Option && ((Option<?>) o).id.equals(id);
        }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() { return "Option{" + id + "}"; }
    }
}
