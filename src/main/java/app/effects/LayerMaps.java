/*
 * Groups three LinkedHashMaps, which keep insertion order, for string, number and vector values,
 * together with a reveal TimedEvent. All four are stored by reference. The maps are raw, so their
 * key and value types are not checked.
 */
package app.effects;

import java.util.LinkedHashMap;

public final class LayerMaps {
    public final LinkedHashMap stringValues;
    public final LinkedHashMap numberValues;
    public final LinkedHashMap vectorValues;
    public final TimedEvent revealEvent;

    public LayerMaps(LinkedHashMap stringValues, LinkedHashMap numberValues,
                      LinkedHashMap vectorValues, TimedEvent revealEvent) {
        this.stringValues = stringValues;
        this.numberValues = numberValues;
        this.vectorValues = vectorValues;
        this.revealEvent = revealEvent;
    }
}
