// Stand-in for an R8-relocated helper class (vb) bundled in Play services; D names an enum state for messages.
package com.google.android.gms.internal.firebase_auth_api;

public final class vb {
    private vb() {}

    public static String D(Object state) {
        if (state instanceof Enum) return ((Enum<?>) state).name();
        return String.valueOf(state);
    }

    // RotationDegrees.fromDegrees, enum unboxed to its ordinal + 1: 0 -> 1, 90 -> 2, 180 -> 3, 270 -> 4.
    public static int a(int degrees) {
        switch (degrees) {
            case 0: return 1;
            case 90: return 2;
            case 180: return 3;
            case 270: return 4;
            default: throw new IllegalArgumentException("Invalid rotation degrees specified: " + degrees);
        }
    }

    // RotationDegrees.getDegrees of an unboxed value: 1 -> 0 ... 4 -> 270.
    public static int d(int rotation) {
        if (rotation < 1 || rotation > 4) throw new IllegalArgumentException("Invalid rotation: " + rotation);
        return (rotation - 1) * 90;
    }

    // createConnectionError of webview_flutter's pigeon code.
    public static io.flutter.plugins.webviewflutter.AndroidWebKitError w(String code, String message, String details) {
        return new io.flutter.plugins.webviewflutter.AndroidWebKitError(code, message, details);
    }
}
