/*
 * Carries twenty-three values from one constructor call to its readers, with no logic beyond
 * assignment. Every field is final, but the arrays, lists and maps are stored and handed out by
 * reference, so whoever builds or reads an instance can still change their contents. Twelve values
 * have getters; the rest are read straight from the public fields.
 */
package app.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class FaceMaskParams {
    public final int faceCount;
    public final int width;
    public final int height;
    /**
     * Raw ArrayList and LinkedHashMap types carry no element type, so readers must cast what they
     * take out, and a wrong cast fails only at that point with ClassCastException.
     */
    public final ArrayList points;
    public final int startIndex;
    public final int endIndex;
    public final ArrayList groups;
    public final double[] xs;
    public final double[] ys;
    public final double[] zs;
    public final double[] cs;
    public final double[] ws;
    public final double scale;
    public final ArrayList<String> layers;
    public final ArrayList shapes;
    public final String label;
    public final String kind;
    public final int mode;
    public final boolean enabled;
    public final double[] weights;
    public final double threshold;
    public final LinkedHashMap cacheMap;
    public final LinkedHashMap lookupMap;

    public final int getMode() {
        return this.mode;
    }

    public final String getKind() {
        return this.kind;
    }

    public final String getLabel() {
        return this.label;
    }

    public final int getFaceCount() {
        return this.faceCount;
    }

    /**
     * Returns the stored array itself, so writes through it are seen by every holder of this
     * instance; the other array getters behave the same way.
     */
    public final double[] getWeights() {
        return this.weights;
    }

    public final double getThreshold() {
        return this.threshold;
    }

    public final double[] getXs() {
        return this.xs;
    }

    public final double[] getYs() {
        return this.ys;
    }

    public final double[] getZs() {
        return this.zs;
    }

    public final double[] getCs() {
        return this.cs;
    }

    public final double[] getWs() {
        return this.ws;
    }

    public final double getScale() {
        return this.scale;
    }

    /**
     * Assigns each argument to the field of the same name, with no null, length or range checks,
     * so xs, ys and the other arrays may differ in length.
     */
    public FaceMaskParams(int faceCount, int width, int height, ArrayList points, int startIndex, int endIndex, ArrayList groups, double[] xs, double[] ys, double[] zs, double[] cs, double[] ws, double scale, ArrayList layers, ArrayList shapes, String label, String kind, int mode, boolean enabled, double[] weights, double threshold, LinkedHashMap cacheMap, LinkedHashMap lookupMap) {
        this.faceCount = faceCount;
        this.width = width;
        this.height = height;
        this.points = points;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.groups = groups;
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        this.cs = cs;
        this.ws = ws;
        this.scale = scale;
        this.layers = layers;
        this.shapes = shapes;
        this.label = label;
        this.kind = kind;
        this.mode = mode;
        this.enabled = enabled;
        this.weights = weights;
        this.threshold = threshold;
        this.cacheMap = cacheMap;
        this.lookupMap = lookupMap;
    }
}
