/*
 * Process-wide volatile flags read and written without locks; INSTANCE carries no state.
 */
package app.effects;

public final class GlobalFlags {
    public static volatile boolean sharedReady;
    public static volatile boolean sharedEnabled;
    public static final GlobalFlags INSTANCE = new GlobalFlags();
}
