package app.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ConfigSchema {

    public final int version;
    public final ArrayList stages;
    public final ArrayList rules;
    public final LinkedHashMap fieldsByName;
    public final LinkedHashMap defaults;
    public final int width;
    public final int height;
    public final LinkedHashMap labels;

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
        // There are eight sections, and the map capacity of 8 below must change together with this
        // array length.
        n7.i_2[] sections = new n7.i_2[8];
        sections[0] = new n7.i_2("fields", o7.p_2.f(new String[]{"seed", "durationS", "lives"}));
        sections[1] = new n7.i_2("difficulty", o7.p_2.f(new String[]{"start", "rampPerS"}));
        sections[2] = new n7.i_2("start", o7.p_2.f(new String[]{"event", "countdownS"}));
        sections[3] = new n7.i_2("restart", o7.p_2.f(new String[]{"event", "afterS"}));
        // The score section allows a single key, so it is built with the single-element form
        // instead of an array.
        sections[4] = new n7.i_2("score", o7.o_2.b("digits"));
        sections[5] = new n7.i_2("balance", o7.p_2.f(new String[]{"propAnchor", "propLengthFace", "gain", "friction", "windMax", "deadZoneDeg"}));
        sections[6] = new n7.i_2("mouthCatch", o7.p_2.f(new String[]{"spawnPerS", "fallSpeed", "catchRadiusFace", "goal"}));
        sections[7] = new n7.i_2("dodge", o7.p_2.f(new String[]{"spawnPerS", "fallSpeed", "hitRadiusFace"}));
        // LinkedHashMap keeps insertion order, so iteration follows the order in which the
        // sections are added.
        LinkedHashMap map = new LinkedHashMap<>(o7.G_2.a(8));
        o7.H_2.j(map, sections);
        SCHEMA = map;
    }
}
