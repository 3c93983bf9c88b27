// Stand-in for CameraX's ResolutionSelector: how a use case's output size is picked.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    private final AspectRatioStrategy aspectRatioStrategy;
    private final ResolutionStrategy resolutionStrategy;

    ResolutionSelector(AspectRatioStrategy a, ResolutionStrategy r) {
        aspectRatioStrategy = a;
        resolutionStrategy = r;
    }

    public AspectRatioStrategy getAspectRatioStrategy() { return aspectRatioStrategy; }

    public ResolutionStrategy getResolutionStrategy() { return resolutionStrategy; }

    public static final class Builder {
        private AspectRatioStrategy aspectRatioStrategy;
        private ResolutionStrategy resolutionStrategy;

        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            aspectRatioStrategy = strategy;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            resolutionStrategy = strategy;
            return this;
        }

        public ResolutionSelector build() {
            // Unset strategies stay null here; CameraX defaults the aspect ratio strategy to 4:3
            // with auto fallback.
            return new ResolutionSelector(aspectRatioStrategy, resolutionStrategy);
        }
    }
}
