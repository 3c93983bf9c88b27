package app.effects;

import java.util.HashMap;

public final class IndexTable {
    public final int size;
    public final int[] indices;
    public final HashMap<String, Integer> lookup;

    /**
     * Keeps the array and map as passed, without copying or size checks.
     */
    public IndexTable(int size, int[] indices, HashMap<String, Integer> lookup) {
        this.size = size;
        this.indices = indices;
        this.lookup = lookup;
    }
}
