/*
 * Builds, once, a vertex buffer of colour values and the named regions that index into it. Each
 * vertex is six floats; build writes only the last four and leaves the first two at zero. Most
 * regions are strips of vertex pairs where the first vertex of a pair carries a channel at 1 and
 * its partner is zero; teethFlat is a run of 22 vertices and lipTintSeam is all zeros.
 */
package app.effects;

import java.util.ArrayList;

public final class LandmarkMeshBuilder {
    public float[] vertices;
    public ArrayList<LookRegion> regions;
    public final float[] TMP_MIN = new float[2];
    public final float[] TMP_MAX = new float[2];

    /**
     * Writes four values at offsets 2 to 5 of vertex vi with a stride of 6 floats, leaving offsets
     * 0 and 1 untouched: vertex 3 fills buf[20] to buf[23].
     */
    public static final void writeVertex(float[] buf, int vi, float r, float g, float b, float a) {
        int o = vi * 6;
        buf[o + 2] = r;
        buf[o + 3] = g;
        buf[o + 4] = b;
        buf[o + 5] = a;
    }

    public final void build() {
        // regions doubles as the built flag, so later calls keep the first buffer.
        if (this.regions != null) return;

        int underEyeRCount = MakeupIndices.UNDER_EYE_RIGHT.length;
        int underEyeLSpan = MakeupIndices.UNDER_EYE_LEFT.length * 2;

        // The last two arguments are a start vertex and a count, as the layout below uses them,
        // and each start is the previous start plus its count; with 10 entries in each under-eye
        // array, underEyeL starts at 104, eyeBrightR at 124, and the buffer holds 278 vertices.
        ArrayList<LookRegion> regs = new ArrayList<>(8);
        regs.add(new LookRegion(5, "lipTintFlat", 0, 42));
        regs.add(new LookRegion(5, "lipTintFeather", 42, 42));
        regs.add(new LookRegion(5, "underEyeR", 84, underEyeRCount * 2));
        regs.add(new LookRegion(5, "underEyeL", 84 + underEyeRCount * 2, underEyeLSpan));
        regs.add(new LookRegion(5, "eyeBrightR", 84 + underEyeRCount * 2 + underEyeLSpan, 34));
        regs.add(new LookRegion(5, "eyeBrightL", 84 + underEyeRCount * 2 + underEyeLSpan + 34, 34));
        regs.add(new LookRegion(6, "teethFlat", 84 + underEyeRCount * 2 + underEyeLSpan + 68, 22));
        regs.add(new LookRegion(5, "teethFeather", 84 + underEyeRCount * 2 + underEyeLSpan + 90, 42));
        regs.add(new LookRegion(6, "lipTintSeam", 84 + underEyeRCount * 2 + underEyeLSpan + 132, 22));

        // Six floats per vertex for 84 + 2R + 2L + 154 vertices, the fixed 154 covering the
        // eye-brightening, teeth and seam regions; this size must change together with the region
        // starts above.
        float[] buf = new float[6 * (84 + underEyeRCount * 2 + underEyeLSpan + 154)];
        int vi = 0;

        // i runs 0 to 20, giving 21 pairs for the 42 vertices of lipTintFlat, and both vertices of
        // each pair get the second channel at 1.
        for (int i = 0; i <= 20; i++, vi += 2) {
            writeVertex(buf, vi, 0.0f, 1.0f, 0.0f, 0.0f);
            writeVertex(buf, vi + 1, 0.0f, 1.0f, 0.0f, 0.0f);
        }
        vi = 42;
        // In the feather strip only the first vertex of each pair keeps the second channel at 1;
        // its partner gets all zeros.
        for (int i = 0; i <= 20; i++, vi += 2) {
            writeVertex(buf, vi, 0.0f, 1.0f, 0.0f, 0.0f);
            writeVertex(buf, vi + 1, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        vi = 84;
        // The under-eye strips set the fourth channel on the first vertex of each pair and clear
        // it on the second, one pair per index entry.
        for (int i = 0; i < underEyeRCount; i++, vi += 2) {
            writeVertex(buf, vi, 0.0f, 0.0f, 0.0f, 1.0f);
            writeVertex(buf, vi + 1, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        vi = 84 + underEyeRCount * 2;
        for (int i = 0; i < MakeupIndices.UNDER_EYE_LEFT.length; i++, vi += 2) {
            writeVertex(buf, vi, 0.0f, 0.0f, 0.0f, 1.0f);
            writeVertex(buf, vi + 1, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        vi = 84 + underEyeRCount * 2 + underEyeLSpan;
        // i <= 16 gives 17 pairs, the 34 vertices each eye-brightening region spans, with the
        // third channel set on the first vertex of each pair.
        for (int i = 0; i <= 16; i++, vi += 2) {
            writeVertex(buf, vi, 0.0f, 0.0f, 1.0f, 0.0f);
            writeVertex(buf, vi + 1, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        int vi2 = 84 + underEyeRCount * 2 + underEyeLSpan + 34;
        for (int i = 0; i <= 16; i++, vi2 += 2) {
            writeVertex(buf, vi2, 0.0f, 0.0f, 1.0f, 0.0f);
            writeVertex(buf, vi2 + 1, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        // teethFlat is not built from pairs: one leading vertex plus 21 more, 22 in all, each with
        // the first channel at 1.
        int teethFlatCenter = 84 + underEyeRCount * 2 + underEyeLSpan + 68;
        writeVertex(buf, teethFlatCenter, 1.0f, 0.0f, 0.0f, 0.0f);
        int vi3 = teethFlatCenter + 1;
        for (int i = 0; i <= 20; i++, vi3++) {
            writeVertex(buf, vi3, 1.0f, 0.0f, 0.0f, 0.0f);
        }
        int vi4 = 84 + underEyeRCount * 2 + underEyeLSpan + 90;
        for (int i = 0; i <= 20; i++, vi4 += 2) {
            writeVertex(buf, vi4, 1.0f, 0.0f, 0.0f, 0.0f);
            writeVertex(buf, vi4 + 1, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        // The 22 seam vertices are written with all four values at zero, the same values the new
        // array already held.
        for (int i = 0; i < 22; i++) {
            writeVertex(buf, 84 + underEyeRCount * 2 + underEyeLSpan + 132 + i, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        // vertices is stored before regions, so a build that throws leaves regions null and the
        // next call starts over.
        this.vertices = buf;
        this.regions = regs;
    }
}
