/*
 * Holds a version, two raw lists named stylize and screenFx, an optional preset and two fixed key
 * lists. RenderConfig.getSignatureValues reads this version and the preset's kind, and adds null
 * when preset is null.
 */
package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class ModeConfig {
    /**
     * Eleven accepted names. Kotlin listOf returns a read-only list, so adding or removing fails.
     */
    public static final List PIXEL_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"mode", "strength",
            "levels", "ink", "inkWidth", "inkColor", "pixelSize", "cellSize", "paperColor",
            "clarity", "clarityRadius"});
    /**
     * Eight names; "mode" starts both this list and PIXEL_KEYS.
     */
    public static final List SCAN_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"mode", "segments", "angleDeg",
            "spinHz", "scanDir", "scanSeconds", "holdSeconds", "lineColor"});
    public final int version;
    public final ArrayList stylize;
    public final ArrayList screenFx;
    public final PresetConfig preset;

    public ModeConfig(int version,
               ArrayList stylize,
               ArrayList screenFx,
               PresetConfig preset) {
        this.version = version;
        this.stylize = stylize;
        this.screenFx = screenFx;
        this.preset = preset;
    }
}
