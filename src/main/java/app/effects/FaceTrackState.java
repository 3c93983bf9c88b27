/*
 * Mutable face-tracking state. Only tmpPoint is allocated here; the other fields stay null until
 * assigned.
 */
package app.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class FaceTrackState {
    public LinkedHashMap<String, int[]> landmarkMap;
    public ArrayList<DrawCall> drawCalls;
    public final float[] tmpPoint = new float[2];
    public float[] vertexWeights;
}
