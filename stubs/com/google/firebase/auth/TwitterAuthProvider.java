// Stand-in for Firebase Auth's TwitterAuthProvider.
package com.google.firebase.auth;

public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    public static AuthCredential getCredential(String token, String secret) {
        return new TokenCredential(PROVIDER_ID, PROVIDER_ID, token, secret);
    }
}
