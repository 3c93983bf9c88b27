/*
 * Groups an int program value with an int attribute array and a String-to-Integer uniform map,
 * kept as passed.
 */
package app.effects;

import java.util.HashMap;

public final class IndexTable {
    public final int program;
    public final int[] attribs;
    public final HashMap<String, Integer> uniforms;

    public IndexTable(int program, int[] attribs, HashMap<String, Integer> uniforms) {
        this.program = program;
        this.attribs = attribs;
        this.uniforms = uniforms;
    }
}
