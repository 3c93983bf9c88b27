/*
 * Reads a JSON object whose flat "xyz" array holds three coordinates per point, and builds a
 * CameraBuffer of point indices, weights and the gathered coordinates. parseBasis takes indices
 * and weights from the "basis" pairs; loadBasisByIndices takes indices from the caller and gives
 * each a weight of 1.0. Both copy point k's coordinates from xyz positions 3k to 3k+2.
 */
package app.effects;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* JSON -> parsed basis weights and indexes */
public final class BasisParser {
    /* Extracts basis indices + weights from JSON basis array */
    public static CameraBuffer parseBasis(String json) {
        // Malformed JSON, a missing key or an out-of-range index raises JSONException. The catch
        // rethrows it unwrapped, even though the method declares no checked exception.
        try {
            JSONObject root = new JSONObject(json);
            JSONArray xyz = root.getJSONArray("xyz");
            JSONArray basisJson = root.getJSONArray("basis");

            int count = basisJson.length();
            int[] basisIdx = new int[count];
            double[] basisWeights = new double[count];
            double[] basisXYZ = new double[count * 3];

            for (int i = 0; i < count; i++) {
                // Each basis entry is read as [index, weight]; any further elements are ignored.
                JSONArray entry = basisJson.getJSONArray(i);
                basisIdx[i] = entry.getInt(0);
                basisWeights[i] = entry.getDouble(1);

                // Example: index 5 reads xyz[15], xyz[16] and xyz[17] into slots 3i to 3i+2.
                int srcOffset = basisIdx[i] * 3;
                int dstOffset = i * 3;
                basisXYZ[dstOffset] = xyz.getDouble(srcOffset);
                basisXYZ[dstOffset + 1] = xyz.getDouble(srcOffset + 1);
                basisXYZ[dstOffset + 2] = xyz.getDouble(srcOffset + 2);
            }

            return new CameraBuffer(basisIdx, basisWeights, basisXYZ);
        } catch (JSONException e) {
            throw BasisParser.<RuntimeException>sneakyThrow(e);
        }
    }

    /** Builds the basis for the given indices from "xyz", every weight 1.0. */
    public static CameraBuffer loadBasisByIndices(String json, int[] indices) throws JSONException {
        // Unlike parseBasis, this method does not read "basis", and JSONException propagates as a
        // declared checked exception.
        JSONObject root = new JSONObject(json);
        JSONArray rawPositions = root.getJSONArray("xyz");
        double[] basisXYZ = new double[indices.length * 3];
        for (int i = 0; i < indices.length; i++) {
            int off = indices[i] * 3;
            basisXYZ[i * 3] = rawPositions.getDouble(off);
            basisXYZ[i * 3 + 1] = rawPositions.getDouble(off + 1);
            basisXYZ[i * 3 + 2] = rawPositions.getDouble(off + 2);
        }
        double[] basisWeights = new double[indices.length];
        Arrays.fill(basisWeights, 1.0);
        return new CameraBuffer(indices, basisWeights, basisXYZ);
    }

    // Rethrows the exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as is, and the declared
        // return is never reached.
        throw (T) thrown;
    }
}
