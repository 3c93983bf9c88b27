package app.effects;

import java.util.ArrayList;
import java.util.List;

public final class SchemaRegistry {

    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    public static n7.i_2 rulesSchema;
    public static n7.i_2 fieldsSchema;
    public static List emptyList;
    public static List emptyList3;
    public static List emptyList2;
    public static n7.i_2 stagesSchema;

    static {
        // All three empty lists share one instance.
        o7.z_2 empty = o7.z_2.a;
        emptyList = empty;
        emptyList2 = empty;
        emptyList3 = empty;
    }

    /**
     * Linear scan where the first match wins; returns null when nothing matches, and throws on a
     * null entry or a null entry name.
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
