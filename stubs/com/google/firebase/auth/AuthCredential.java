// Stand-in for Firebase Auth's AuthCredential: a provider's sign-in proof, held as given.
package com.google.firebase.auth;

public abstract class AuthCredential {
    private final String provider;
    private final String signInMethod;

    protected AuthCredential(String provider, String signInMethod) {
        this.provider = provider;
        this.signInMethod = signInMethod;
    }

    public String getProvider() {
        return provider;
    }

    public String getSignInMethod() {
        return signInMethod;
    }
}
