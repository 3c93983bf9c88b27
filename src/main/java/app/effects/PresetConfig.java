/*
 * Holds a preset kind with three raw lists kept as passed, plus two fixed lists of key names built
 * once with Kotlin's listOf.
 */
package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class PresetConfig {
    public final int kind;
    public final ArrayList items;
    public final ArrayList filters;
    public final ArrayList overlays;
    /**
     * listOf returns a read-only list, with the twelve adjustment names in the order given here.
     */
    public static final List ADJUSTMENT_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"edgeColor", "edgeColor2", "edgeHueHz", "edgeKeep", "edgeCore", "popHue", "popWidthDeg", "popGrey", "popSkinKeep", "popFaceKeep", "saturation", "saturationSkinKeep"});
    public static final List TIMING_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"event", "seconds", "fromPixelSize"});

    public PresetConfig(int kind, ArrayList items, ArrayList filters, ArrayList overlays) {
        this.kind = kind;
        this.items = items;
        this.filters = filters;
        this.overlays = overlays;
    }
}
