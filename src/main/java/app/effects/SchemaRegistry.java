/*
 * Process-wide static state: merged layer, sticker and emitter lists with their keys, all mutable.
 * The lists start empty and the keys start null.
 */
package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class SchemaRegistry {

    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    public static kotlin.Pair layersKey;
    public static kotlin.Pair stickersKey;
    public static List<Object> mergedLayers;
    public static List<StickerConfig> mergedEmitters;
    public static List<Object> mergedStickers;
    public static kotlin.Pair emittersKey;

    static {
        // All three lists share this one immutable empty list until they are reassigned.
        List empty = kotlin.collections.CollectionsKt.emptyList();
        mergedLayers = empty;
        mergedStickers = empty;
        mergedEmitters = empty;
    }

    /**
     * Linear search that returns the first ParamRange whose name equals the given one, or null if
     * none does. Every element must be a ParamRange.
     */
    public static ParamRange findByName(String name, ArrayList list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ParamRange param = (ParamRange) list.get(i);
            if (param.name.equals(name)) return param;
        }
        return null;
    }
}
