// Stand-in for Firebase Auth's AdditionalUserInfo: what the provider told about the sign-in.
package com.google.firebase.auth;

import java.util.Map;

/**
 * A class built from plain values here; in Firebase Auth, AdditionalUserInfo is an interface.
 */
public class AdditionalUserInfo {
    private final String providerId;
    private final Map<String, Object> profile;
    private final String username;
    private final boolean newUser;

    public AdditionalUserInfo(String providerId, Map<String, Object> profile, String username, boolean newUser) {
        this.providerId = providerId;
        this.profile = profile;
        this.username = username;
        this.newUser = newUser;
    }

    public String getProviderId() { return providerId; }
    public Map<String, Object> getProfile() { return profile; }
    public String getUsername() { return username; }
    public boolean isNewUser() { return newUser; }
}
