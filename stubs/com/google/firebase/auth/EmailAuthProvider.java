// Stand-in for Firebase Auth's EmailAuthProvider: password and email-link credentials.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    /**
     * No empty-input check here; Firebase Auth throws IllegalArgumentException.
     */
    public static AuthCredential getCredential(String email, String password) {
        return new TokenCredential(PROVIDER_ID, "password", email, password);
    }

    public static AuthCredential getCredentialWithLink(String email, String emailLink) {
        return new TokenCredential(PROVIDER_ID, "emailLink", email, emailLink);
    }
}
