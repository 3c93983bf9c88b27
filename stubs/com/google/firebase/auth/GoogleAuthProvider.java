// Stand-in for Firebase Auth's GoogleAuthProvider.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    /**
     * Both empty accepted; Firebase Auth throws.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new TokenCredential(PROVIDER_ID, PROVIDER_ID, idToken, accessToken);
    }
}
