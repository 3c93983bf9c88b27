// Stand-in for Firebase Auth's GithubAuthProvider.
package com.google.firebase.auth;

public class GithubAuthProvider {
    public static final String PROVIDER_ID = "github.com";

    /**
     * Empty token accepted; Firebase Auth throws.
     */
    public static AuthCredential getCredential(String token) {
        return new TokenCredential(PROVIDER_ID, PROVIDER_ID, token, null);
    }
}
