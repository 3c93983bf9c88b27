// Stand-in for Firebase Auth's FirebaseAuthException: a failure with the SDK's error code.
package com.google.firebase.auth;

/**
 * Extends Exception directly, not FirebaseException.
 */
public class FirebaseAuthException extends Exception {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
