// Stands in for CameraX camera-core's UseCaseConfig (its zero-shutter-lag option).
package androidx.camera.core.impl;

public interface UseCaseConfig<T> extends ReadableConfig {
    Config.Option<Boolean> OPTION_ZSL_DISABLED = Config.Option.create("camerax.core.useCase.zslDisabled", boolean.class, null);
}
