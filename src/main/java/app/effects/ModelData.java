/*
 * Value object for model options: version, anchor names, blend and clip mode lists with their
 * defaults, and center and width ranges with defaults. The fields are final, but the lists and
 * arrays they point to stay mutable, and every getter returns that same reference.
 */
package app.effects;

import java.util.ArrayList;

public final class ModelData {
    public final int version;
    public final ArrayList anchorNames;
    public final ArrayList blendModes;
    public final String defaultBlend;
    public final ArrayList clipModes;
    public final String defaultClip;
    /**
     * centerRange, widthRange and centerDefault may be arrays of any length. Nothing here checks
     * their sizes or that the defaults fall inside their ranges.
     */
    public final double[] centerRange;
    public final double[] widthRange;
    public final double[] centerDefault;
    /**
     * A single value, whereas centerDefault is an array.
     */
    public final double widthDefault;

    /**
     * The lists and arrays are stored by reference, without copies.
     */
    public ModelData(int version,
              ArrayList anchorNames,
              ArrayList blendModes,
              String defaultBlend,
              ArrayList clipModes,
              String defaultClip,
              double[] centerRange,
              double[] widthRange,
              double[] centerDefault,
              double widthDefault) {

        this.version = version;
        this.anchorNames = anchorNames;
        this.blendModes = blendModes;
        this.defaultBlend = defaultBlend;
        this.clipModes = clipModes;
        this.defaultClip = defaultClip;
        this.centerRange = centerRange;
        this.widthRange = widthRange;
        this.centerDefault = centerDefault;
        this.widthDefault = widthDefault;
    }

    /**
     * There is no getter for version or anchorNames; read those public fields directly.
     */
    public ArrayList getBlendModes() { return blendModes; }
    public ArrayList getClipModes() { return clipModes; }
    public String getDefaultBlend() { return defaultBlend; }
    public double[] getCenterRange() { return centerRange; }
    public String getDefaultClip() { return defaultClip; }
    public double[] getCenterDefault() { return centerDefault; }
    public double[] getWidthRange() { return widthRange; }
    public double getWidthDefault() { return widthDefault; }
}
