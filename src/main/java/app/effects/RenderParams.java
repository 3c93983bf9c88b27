/*
 * An immutable holder for grid sizes, level bounds, band and path lists, and a set of double
 * arrays and scalars. Getters exist only for the int array and the double fields; the other int
 * fields and the two lists are read directly. RenderConfig.getSignatureValues takes rows from this
 * object.
 */
package app.effects;

import java.util.ArrayList;

public final class RenderParams {
    /**
     * Arrays and lists are kept by reference, not copied, so writes made through a getter's result
     * show up in this object.
     */
    public final int[] indices;
    public final int count;
    public final double[] levels;
    public final double[] marks;
    public final double[] offsets;
    public final double[] scales;
    public final double[] paths;
    public final double opacity;
    public final double[] steps;
    public final double radius;
    public final double[] curves;
    public final double spacing;
    public final double[] colors;
    public final double width;
    public final int rows;
    public final int cols;
    public final int depth;
    public final ArrayList bands;
    public final int minLevel;
    public final int maxLevel;
    public final int gridSize;
    public final int segments;
    public final ArrayList pathList;

    /**
     * The parameter order differs from the field order. The ints and the two lists come first,
     * then indices, count and the double values, with width last, so arguments must be matched by
     * name rather than by field position.
     */
    public RenderParams(int rows,
                 int cols,
                 int depth,
                 ArrayList bands,
                 int minLevel,
                 int maxLevel,
                 int gridSize,
                 int segments,
                 ArrayList pathList,
                 int[] indices,
                 int count,
                 double[] levels,
                 double[] marks,
                 double[] offsets,
                 double[] scales,
                 double[] paths,
                 double opacity,
                 double[] steps,
                 double radius,
                 double[] curves,
                 double spacing,
                 double[] colors,
                 double width) {
        // Stores each value as given. Nothing checks minLevel against maxLevel, or any array
        // length against count or rows.
        this.rows = rows;
        this.cols = cols;
        this.depth = depth;
        this.bands = bands;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.gridSize = gridSize;
        this.segments = segments;
        this.pathList = pathList;
        this.indices = indices;
        this.count = count;
        this.levels = levels;
        this.marks = marks;
        this.offsets = offsets;
        this.scales = scales;
        this.paths = paths;
        this.opacity = opacity;
        this.steps = steps;
        this.radius = radius;
        this.curves = curves;
        this.spacing = spacing;
        this.colors = colors;
        this.width = width;
    }

    /**
     * Returns the stored array itself, so writing into it changes this parameter set for everyone
     * who holds it.
     */
    public final int[] getIndices() {
        return this.indices;
    }

    public final double[] getLevels() {
        return this.levels;
    }

    public final double[] getPaths() {
        return this.paths;
    }

    public final double[] getMarks() {
        return this.marks;
    }

    public final double getOpacity() {
        return this.opacity;
    }

    public final double[] getColors() {
        return this.colors;
    }

    public final double getWidth() {
        return this.width;
    }

    public final double[] getCurves() {
        return this.curves;
    }

    public final double getSpacing() {
        return this.spacing;
    }

    public final double[] getOffsets() {
        return this.offsets;
    }

    public final double[] getSteps() {
        return this.steps;
    }

    public final double[] getScales() {
        return this.scales;
    }

    public final double getRadius() {
        return this.radius;
    }
}
