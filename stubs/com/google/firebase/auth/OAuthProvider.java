// Stand-in for Firebase Auth's OAuthProvider: builds generic OAuth credentials.
package com.google.firebase.auth;

public class OAuthProvider {
    public static CredentialBuilder newCredentialBuilder(String providerId) {
        return new CredentialBuilder(providerId);
    }

    public static class CredentialBuilder {
        private final String providerId;
        private String idToken;
        private String accessToken;
        private String rawNonce;

        CredentialBuilder(String providerId) {
            this.providerId = providerId;
        }

        public CredentialBuilder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public CredentialBuilder setIdToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public CredentialBuilder setIdTokenWithRawNonce(String idToken, String rawNonce) {
            this.idToken = idToken;
            this.rawNonce = rawNonce;
            return this;
        }

        public AuthCredential build() {
            return new OAuthCredential(providerId, "oauth", idToken, accessToken, null, rawNonce);
        }
    }
}
