package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class ModeConfig {
    /**
     * Setting names for the pixel modes; SCAN_KEYS lists the scan ones. Both lists include "mode".
     */
    public static final List PIXEL_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"mode", "strength",
            "levels", "ink", "inkWidth", "inkColor", "pixelSize", "cellSize", "paperColor",
            "clarity", "clarityRadius"});
    public static final List SCAN_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"mode", "segments", "angleDeg",
            "spinHz", "scanDir", "scanSeconds", "holdSeconds", "lineColor"});
    public final int mode;
    public final ArrayList levels;
    public final ArrayList lines;
    /**
     * May be null; RenderConfig.getSignatureValues checks for that.
     */
    public final PresetConfig preset;

    public ModeConfig(int mode,
               ArrayList levels,
               ArrayList lines,
               PresetConfig preset) {
        this.mode = mode;
        this.levels = levels;
        this.lines = lines;
        this.preset = preset;
    }
}
