// Stand-in helper for Firebase Auth's per-provider credentials (Google, Facebook, Twitter, GitHub, email,
// Play Games): they are not OAuthCredential and keep their tokens to themselves.
package com.google.firebase.auth;

final class TokenCredential extends AuthCredential {
    final String first;
    final String second;

    TokenCredential(String provider, String signInMethod, String first, String second) {
        super(provider, signInMethod);
        this.first = first;
        this.second = second;
    }
}
