// Stand-in for CameraX camera2's AeFpsRangeLegacyQuirk: on legacy devices the AE fps range must
// be picked from the advertised ranges (the app's merged code does the picking).
package androidx.camera.camera2.compat.quirk;

public class AeFpsRangeLegacyQuirk {
}
