// Stand-in for the firebase_auth plugin's exception parser (R8 name kept): SDK exceptions to FlutterError.
package io.flutter.plugins.firebase.auth;

import com.google.firebase.auth.FirebaseAuthException;

import java.util.Locale;

public class b_2 {
    // The SDK's "ERROR_INVALID_EMAIL" becomes the Dart side's "invalid-email".
    public static GeneratedAndroidFirebaseAuth.FlutterError c(Throwable e) {
        if (e == null) {
            return new GeneratedAndroidFirebaseAuth.FlutterError("UNKNOWN", "An unknown error occurred", null);
        }
        if (e instanceof GeneratedAndroidFirebaseAuth.FlutterError) {
            return (GeneratedAndroidFirebaseAuth.FlutterError) e;
        }
        String code = "unknown";
        if (e instanceof FirebaseAuthException) {
            code = ((FirebaseAuthException) e).getErrorCode().replaceFirst("^ERROR_", "")
                    .replace('_', '-').toLowerCase(Locale.ROOT);
        }
        // Details stay null and any exception that is not a FirebaseAuthException maps to
        // "unknown"; the plugin's parser gives network and multi-factor failures their own codes
        // and details.
        return new GeneratedAndroidFirebaseAuth.FlutterError(code, e.getMessage(), null);
    }

    // A "token" that names no cached credential.
    public static RuntimeException a() {
        return new GeneratedAndroidFirebaseAuth.FlutterError("INVALID_CREDENTIAL",
                "The supplied auth credential is malformed, has expired or is not currently supported.", null);
    }
}
