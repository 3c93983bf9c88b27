/*
 * Builds three int tables once, in the static initializer, that map enum ordinals to case numbers.
 * The PrimaryMode and SecondaryMode tables are both sized by AnalysisMode and get the same
 * contents: ordinal 1 to case 1, ordinal 2 to case 2, ordinal 0 to case 3, with any other ordinal
 * left at 0. Each assignment sits in its own try, so a NoSuchFieldError from the enum reference
 * skips only that entry.
 */
package app.effects;

// Ordinal lookup tables used by switches over the mode enums.
public abstract class EnumSwitchMaps {
    public static final int[] $SwitchMap$app$effects$PrimaryMode;
    public static final int[] $SwitchMap$app$effects$SecondaryMode;
    public static final int[] $SwitchMap$app$effects$SampleMode;

    static {
        // Only NoSuchFieldError is caught, so AnalysisMode needs at least three constants; with
        // two, writing index 2 throws ArrayIndexOutOfBoundsException and class initialisation
        // fails.
        int[] primary = new int[AnalysisMode.values().length];
        try {
            AnalysisMode mode = AnalysisMode.AUTO;
            primary[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AnalysisMode mode = AnalysisMode.AUTO;
            primary[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AnalysisMode mode = AnalysisMode.AUTO;
            primary[0] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$effects$PrimaryMode = primary;
        int[] secondary = new int[AnalysisMode.values().length];
        try {
            AnalysisMode mode = AnalysisMode.AUTO;
            secondary[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AnalysisMode mode = AnalysisMode.AUTO;
            secondary[2] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AnalysisMode mode = AnalysisMode.AUTO;
            secondary[0] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$effects$SecondaryMode = secondary;
        // Maps SampleMode ordinals 0 to 3 onto cases 1 to 4, so SampleMode needs at least four
        // constants.
        int[] match = new int[SampleMode.values().length];
        try {
            SampleMode mode = SampleMode.EXACT;
            match[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SampleMode mode = SampleMode.EXACT;
            match[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SampleMode mode = SampleMode.EXACT;
            match[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SampleMode mode = SampleMode.EXACT;
            match[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$effects$SampleMode = match;
    }
}
