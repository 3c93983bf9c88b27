/*
 * Fills sectionSwitchMap once, when the class loads. Indexed by Section ordinal, the table gives
 * case 1 for ordinal 0, case 3 for ordinal 1 and case 2 for ordinal 2.
 */
package app.effects;

/** Lookup tables mapping enum ordinals to switch case numbers. */
public abstract class SwitchMaps {
    public static final int[] sectionSwitchMap;

    static {
        // Sized from Section.values() so each ordinal has a slot; ordinals not assigned below map
        // to 0.
        int[] map = new int[Section.values().length];
        try {
            map[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[1] = 3;
        } catch (NoSuchFieldError e) {}
        // Assigned only after all entries are filled, so readers always see the complete table.
        sectionSwitchMap = map;
        int[] lightingMap = new int[LightingMode.values().length];
        try {
            lightingMap[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            lightingMap[2] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
