/*
 * An immutable bundle of every setting for one render: size, timing, seed, sample rate, asset and
 * effect lists, and nested parameter objects. The constructor sets each field once. Fields are
 * read directly or through getters that return the same objects, so lists and arrays stay shared
 * with whoever holds them. getSignatureValues reduces selected version and count fields to a flat
 * list of integers plus one entry that may be null.
 */
package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class RenderConfig {
    /**
     * getSignatureValues leaves out name, width, height, fps, frameCount, seed, sampleRate and all
     * the ArrayList fields. Configs that differ only in these give equal signature lists.
     */
    public final String name;
    public final int version;
    /**
     * These are raw ArrayLists whose element types are not checked, so readers must know what each
     * list holds.
     */
    public final ArrayList stages;
    public final ArrayList filters;
    public final int width;
    public final int height;
    public final int fps;
    public final int frameCount;
    public final int seed;
    public final int sampleRate;
    public final ArrayList sounds;
    public final ArrayList images;
    public final ArrayList models;
    public final ArrayList shapes;
    public final ArrayList particles;
    public final ArrayList lights;
    /**
     * getSignatureValues reads each nested object from transform to extra. All of them must be
     * non-null; only modeConfig's preset may be null.
     */
    public final TransformParams transform;
    public final RenderParams params;
    public final int layerCount;
    public final ArrayList tracks;
    public final int maxDepth;
    public final ArrayList events;
    public final int budget;
    public final ArrayList markers;
    public final FaceMaskParams maskParams;
    public final LayerDefaults layerDefaults;
    public final StickerDefaults stickerDefaults;
    public final ModelContext modelContext;
    public final ModelData modelData;
    public final PostFxDefaults postFxDefaults;
    public final ModeConfig modeConfig;
    public final SceneSettings sceneSettings;
    public final TextureEffectConfig textureEffects;
    public final ConfigSchema configSchema;
    public final ExtraParams extra;

    /**
     * Stores every argument as given, with no checks or copies, in the same order as the field
     * declarations.
     */
    public RenderConfig(String name,
                 int version,
                 ArrayList stages,
                 ArrayList filters,
                 int width,
                 int height,
                 int fps,
                 int frameCount,
                 int seed,
                 int sampleRate,
                 ArrayList sounds,
                 ArrayList images,
                 ArrayList models,
                 ArrayList shapes,
                 ArrayList particles,
                 ArrayList lights,
                 TransformParams transform,
                 RenderParams params,
                 int layerCount,
                 ArrayList tracks,
                 int maxDepth,
                 ArrayList events,
                 int budget,
                 ArrayList markers,
                 FaceMaskParams maskParams,
                 LayerDefaults layerDefaults,
                 StickerDefaults stickerDefaults,
                 ModelContext modelContext,
                 ModelData modelData,
                 PostFxDefaults postFxDefaults,
                 ModeConfig modeConfig,
                 SceneSettings sceneSettings,
                 TextureEffectConfig textureEffects,
                 ConfigSchema configSchema,
                 ExtraParams extra) {
        this.name = name;
        this.version = version;
        this.stages = stages;
        this.filters = filters;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.frameCount = frameCount;
        this.seed = seed;
        this.sampleRate = sampleRate;
        this.sounds = sounds;
        this.images = images;
        this.models = models;
        this.shapes = shapes;
        this.particles = particles;
        this.lights = lights;
        this.transform = transform;
        this.params = params;
        this.layerCount = layerCount;
        this.tracks = tracks;
        this.maxDepth = maxDepth;
        this.events = events;
        this.budget = budget;
        this.markers = markers;
        this.maskParams = maskParams;
        this.layerDefaults = layerDefaults;
        this.stickerDefaults = stickerDefaults;
        this.modelContext = modelContext;
        this.modelData = modelData;
        this.postFxDefaults = postFxDefaults;
        this.modeConfig = modeConfig;
        this.sceneSettings = sceneSettings;
        this.textureEffects = textureEffects;
        this.configSchema = configSchema;
        this.extra = extra;
    }

    /**
     * Getters return the stored reference itself, so a caller that changes a returned list or
     * nested object changes this config.
     */
    public final TransformParams getTransform() {
        return this.transform;
    }

    public final RenderParams getParams() {
        return this.params;
    }

    public final FaceMaskParams getMaskParams() {
        return this.maskParams;
    }

    public final StickerDefaults getStickerDefaults() {
        return this.stickerDefaults;
    }

    public final ArrayList getParticles() {
        return this.particles;
    }

    public final ArrayList getLights() {
        return this.lights;
    }

    public final ArrayList getShapes() {
        return this.shapes;
    }

    public final ArrayList getTracks() {
        return this.tracks;
    }

    /**
     * Returns a new list of 18 entries: 14 boxed version and count values, then the preset's kind
     * or null, then the configSchema and extra versions and the textureEffects kind. A null nested
     * object other than the preset makes this throw NullPointerException.
     */
    public final ArrayList getSignatureValues() {
        // Slots 0 to 13 hold this config's version, layerCount, maxDepth and budget, plus one int
        // from each of ten nested objects.
        Integer[] values = new Integer[14];
        values[0] = this.version;
        values[1] = this.transform.version;
        values[2] = this.params.rows;
        values[3] = this.layerCount;
        values[4] = this.maxDepth;
        values[5] = this.budget;
        values[6] = this.maskParams.faceCount;
        values[7] = this.layerDefaults.version;
        values[8] = this.stickerDefaults.version;
        values[9] = this.modelContext.version;
        values[10] = this.modelData.version;
        values[11] = this.postFxDefaults.version;
        ModeConfig modeConfig = this.modeConfig;
        values[12] = modeConfig.version;
        values[13] = this.sceneSettings.segmentCount;
        // Kotlin listOf over the array gives a fixed-size view. Each plus below builds a new list,
        // so that view is never resized.
        List base = kotlin.collections.CollectionsKt.listOf(values);
        PresetConfig mcPreset = modeConfig.preset;

        // A missing preset still fills slot 14 with null, so the list keeps 18 entries and the
        // later values keep their positions.
        ArrayList withPreset = new ArrayList(kotlin.collections.CollectionsKt.plus(base, kotlin.collections.CollectionsKt.listOf(mcPreset != null ? Integer.valueOf(mcPreset.kind) : null)));
        // The result is copied into a fresh ArrayList, so the caller can change it without
        // affecting this config.
        ArrayList withEffect =
                new ArrayList(kotlin.collections.CollectionsKt.plus(withPreset, kotlin.collections.CollectionsKt.listOf(new Integer[]{this.configSchema.version, this.extra.version, this.textureEffects.kind})));
        return withEffect;
    }

    public final ArrayList getModels() {
        return this.models;
    }

    public final ArrayList getEvents() {
        return this.events;
    }

    public final ArrayList getMarkers() {
        return this.markers;
    }

    public final ModelContext getModelContext() {
        return this.modelContext;
    }

    public final ModelData getModelData() {
        return this.modelData;
    }

    public final ModeConfig getModeConfig() {
        return this.modeConfig;
    }

    public final SceneSettings getSceneSettings() {
        return this.sceneSettings;
    }
}
