// Stand-in for Firebase Auth's OAuthCredential: an OAuth provider's tokens.
package com.google.firebase.auth;

public class OAuthCredential extends AuthCredential {
    private final String idToken;
    private final String accessToken;
    private final String secret;
    private final String rawNonce;

    OAuthCredential(String provider, String signInMethod, String idToken, String accessToken, String secret, String rawNonce) {
        super(provider, signInMethod);
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.secret = secret;
        this.rawNonce = rawNonce;
    }

    public String getIdToken() { return idToken; }
    public String getAccessToken() { return accessToken; }
    public String getSecret() { return secret; }
}
