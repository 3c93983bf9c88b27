// Stand-in for CameraX's androidx.camera.core.impl.ImageOutputConfig: the output-size options of a
// use case.
package androidx.camera.core.impl;

import androidx.camera.core.resolutionselector.ResolutionSelector;

public interface ImageOutputConfig extends ReadableConfig {
    Config.Option<ResolutionSelector> OPTION_RESOLUTION_SELECTOR =
            Config.Option.create("camerax.core.imageOutput.resolutionSelector", ResolutionSelector.class);

    /** A config must name how its output size is chosen. */
    static void validateConfig(ImageOutputConfig config) {
        // CameraX throws only on clashing size settings; here a missing selector throws.
        if (!config.containsOption(OPTION_RESOLUTION_SELECTOR)) {
            throw new IllegalArgumentException("use case config has no resolution selector");
        }
    }
}
