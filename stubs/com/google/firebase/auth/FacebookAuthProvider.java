// Stand-in for Firebase Auth's FacebookAuthProvider.
package com.google.firebase.auth;

public class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    /**
     * Empty token accepted; Firebase Auth throws.
     */
    public static AuthCredential getCredential(String accessToken) {
        return new TokenCredential(PROVIDER_ID, PROVIDER_ID, accessToken, null);
    }
}
