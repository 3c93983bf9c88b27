// Stand-in for the FlutterFire firebase_auth plugin's generated pigeon API (R8 names kept): the error type,
// the error-list wrapper and the user-credential / id-token messages.
package io.flutter.plugins.firebase.auth;

import callback.AuthResultData;
import callback.CredentialMessage;
import callback.UserResult;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class GeneratedAndroidFirebaseAuth {
    public static class FlutterError extends RuntimeException {
        public final String code;
        public final Object details;

        public FlutterError(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    // wrapError: the pigeon error list [code, message, details].
    public static ArrayList<Object> d(Throwable exception) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        if (exception instanceof FlutterError) {
            FlutterError error = (FlutterError) exception;
            errorList.add(error.code);
            errorList.add(error.getMessage());
            errorList.add(error.details);
        } else {
            errorList.add(exception.getClass().getSimpleName());
            errorList.add(exception.toString());
            errorList.add("Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception));
        }
        return errorList;
    }

    // PigeonUserCredential: a user, b additional info, c credential.
    public static final class c_2 {
        public UserResult a;
        public AuthResultData b;
        public CredentialMessage c;

        /**
         * This builder only holds fields, with none of the setters or the build method that
         * pigeon-generated builders have.
         */
        public static final class a_2 {
            public UserResult a;
            public AuthResultData b;
            public CredentialMessage c;
        }
    }

    // PigeonIdTokenResult: a token, b expiration, c auth time, d issued-at (ms), e sign-in provider,
    // f claims, g second factor.
    public static final class b_2 {
        public String a;
        public Long b;
        public Long c;
        public Long d;
        public String e;
        public Map<String, Object> f;
        public String g;

        /**
         * This builder also holds fields only, with no setters and no build method.
         */
        public static final class a_2 {
            public String a;
            public Long b;
            public Long c;
            public Long d;
            public String e;
            public Map<String, Object> f;
            public String g;
        }
    }
}
