// Stand-in for Firebase Auth's UserInfo: one provider's profile of a user, held as given.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * A class holding the values it was given, unlike Firebase, where UserInfo is an interface.
 */
public class UserInfo {
    private final String uid;
    private final String providerId;
    private final String displayName;
    private final String email;
    private final String phoneNumber;
    private final Uri photoUrl;
    private final boolean emailVerified;

    public UserInfo(String uid, String providerId, String displayName, String email, String phoneNumber,
                    Uri photoUrl, boolean emailVerified) {
        this.uid = uid;
        this.providerId = providerId;
        this.displayName = displayName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.photoUrl = photoUrl;
        this.emailVerified = emailVerified;
    }

    public String getUid() { return uid; }
    public String getProviderId() { return providerId; }
    public String getDisplayName() { return displayName; }
    public String getEmail() { return email; }
    public String getPhoneNumber() { return phoneNumber; }
    public Uri getPhotoUrl() { return photoUrl; }
    public boolean isEmailVerified() { return emailVerified; }
}
