/*
 * Function0 that fetches from one of a FallbackTask's providers on every invoke: kind 0 uses the
 * primary, kind 1 the secondary, and any other value the default. No result is cached here.
 */
package app.camera;

public final class LazyProvider implements kotlin.jvm.functions.Function0<Object> {
    public final FallbackTask owner;
    public final int kind;

    public LazyProvider(FallbackTask owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override public final Object invoke() {
        return switch (kind) {
            case 0 -> owner.primaryProvider.get();
            case 1 -> owner.secondaryProvider.get();
            default -> owner.defaultProvider.get();
        };
    }
}
