// Stand-in for CameraX's androidx.camera.core.impl.ImageAnalysisConfig: the analysis options.
package androidx.camera.core.impl;

/**
 * Unlike CameraX's class, this one is not a UseCaseConfig or ThreadConfig.
 */
public final class ImageAnalysisConfig implements ImageOutputConfig {
    public static final Config.Option<Integer> OPTION_BACKPRESSURE_STRATEGY =
            Config.Option.create("camerax.core.imageAnalysis.backpressureStrategy", int.class);
    public static final Config.Option<Integer> OPTION_OUTPUT_IMAGE_FORMAT =
            Config.Option.create("camerax.core.imageAnalysis.outputImageFormat", int.class);

    private final OptionsBundle config;

    public ImageAnalysisConfig(OptionsBundle config) {
        this.config = config;
    }

    @Override
    public Config getConfig() {
        return config;
    }
}
