package app.effects;

import java.util.LinkedHashMap;

public final class LayerMaps {
    /**
     * LinkedHashMap keeps insertion order when the layers are iterated.
     */
    public final LinkedHashMap layersById;
    public final LinkedHashMap layersByName;
    public final LinkedHashMap layerTags;
    public final TimedEvent primaryEvent;

    /**
     * The maps are kept by reference, not copied.
     */
    public LayerMaps(LinkedHashMap layersById, LinkedHashMap layersByName,
                      LinkedHashMap layerTags, TimedEvent primaryEvent) {
        this.layersById = layersById;
        this.layersByName = layersByName;
        this.layerTags = layerTags;
        this.primaryEvent = primaryEvent;
    }
}
