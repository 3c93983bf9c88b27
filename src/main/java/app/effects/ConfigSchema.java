/*
 * Parsed configuration value, plus a static table of per-section keys. An instance holds a
 * version, stage and rule lists, field and default maps, dimensions, and lists of named tracks
 * keyed by label. SCHEMA maps eight section names to their key lists; since it is a LinkedHashMap,
 * iteration follows declaration order.
 */
package app.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class ConfigSchema {

    public final int version;
    public final ArrayList<String> stages;
    public final ArrayList<String> rules;
    public final LinkedHashMap fieldsByName;
    public final LinkedHashMap defaults;
    public final int width;
    public final int height;
    public final LinkedHashMap<String, List<NamedTrack>> labels;

    /**
     * All references are stored as passed, so later changes to the caller's maps and lists show
     * through here.
     */
    public ConfigSchema(int version,
                 ArrayList stages,
                 ArrayList rules,
                 LinkedHashMap fieldsByName,
                 LinkedHashMap defaults,
                 int width,
                 int height,
                 LinkedHashMap labels) {
        this.version = version;
        this.stages = stages;
        this.rules = rules;
        this.fieldsByName = fieldsByName;
        this.defaults = defaults;
        this.width = width;
        this.height = height;
        this.labels = labels;
    }

    // Allowed keys per config section
    public static final LinkedHashMap SCHEMA;

    static {
        kotlin.Pair[] sections = new kotlin.Pair[8];
        sections[0] = new kotlin.Pair("fields", kotlin.collections.CollectionsKt.listOf(new String[]{"seed", "durationS", "lives"}));
        sections[1] = new kotlin.Pair("difficulty", kotlin.collections.CollectionsKt.listOf(new String[]{"start", "rampPerS"}));
        sections[2] = new kotlin.Pair("start", kotlin.collections.CollectionsKt.listOf(new String[]{"event", "countdownS"}));
        sections[3] = new kotlin.Pair("restart", kotlin.collections.CollectionsKt.listOf(new String[]{"event", "afterS"}));
        // listOf with a single string gives a one-element list, so the score section lists only
        // digits.
        sections[4] = new kotlin.Pair("score", kotlin.collections.CollectionsKt.listOf("digits"));
        sections[5] = new kotlin.Pair("balance", kotlin.collections.CollectionsKt.listOf(new String[]{"propAnchor", "propLengthFace", "gain", "friction", "windMax", "deadZoneDeg"}));
        sections[6] = new kotlin.Pair("mouthCatch", kotlin.collections.CollectionsKt.listOf(new String[]{"spawnPerS", "fallSpeed", "catchRadiusFace", "goal"}));
        sections[7] = new kotlin.Pair("dodge", kotlin.collections.CollectionsKt.listOf(new String[]{"spawnPerS", "fallSpeed", "hitRadiusFace"}));
        // mapCapacity sizes the map so that all eight entries fit without resizing. putAll keeps
        // the array order, so iteration runs fields, difficulty, start, restart, score, balance,
        // mouthCatch, dodge.
        LinkedHashMap map = new LinkedHashMap<>(kotlin.collections.MapsKt.mapCapacity(8));
        kotlin.collections.MapsKt.putAll(map, sections);
        SCHEMA = map;
    }
}
