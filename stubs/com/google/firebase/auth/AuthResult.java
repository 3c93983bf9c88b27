// Stand-in for Firebase Auth's AuthResult: the outcome of a sign-in.
package com.google.firebase.auth;

/**
 * A concrete class here; Firebase Auth's AuthResult is an interface.
 */
public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo additionalUserInfo;
    private final AuthCredential credential;

    public AuthResult(FirebaseUser user, AdditionalUserInfo additionalUserInfo, AuthCredential credential) {
        this.user = user;
        this.additionalUserInfo = additionalUserInfo;
        this.credential = credential;
    }

    public FirebaseUser getUser() { return user; }
    public AdditionalUserInfo getAdditionalUserInfo() { return additionalUserInfo; }
    public AuthCredential getCredential() { return credential; }
}
