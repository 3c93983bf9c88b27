// Stand-in for Firebase Auth's FirebaseUser: the signed-in user's profile, held as given.
package com.google.firebase.auth;

import android.net.Uri;

import java.util.List;

/**
 * In Firebase Auth, FirebaseUser is abstract and implements the UserInfo interface rather than
 * extending a class.
 */
public class FirebaseUser extends UserInfo {
    private final boolean anonymous;
    private final String tenantId;
    private final FirebaseUserMetadata metadata;
    private final List<? extends UserInfo> providerData;

    public FirebaseUser(String uid, String displayName, String email, String phoneNumber, Uri photoUrl,
                        boolean emailVerified, boolean anonymous, String tenantId,
                        FirebaseUserMetadata metadata, List<? extends UserInfo> providerData) {
        super(uid, "firebase", displayName, email, phoneNumber, photoUrl, emailVerified);
        this.anonymous = anonymous;
        this.tenantId = tenantId;
        this.metadata = metadata;
        this.providerData = providerData;
    }

    public boolean isAnonymous() { return anonymous; }
    public String getTenantId() { return tenantId; }
    public FirebaseUserMetadata getMetadata() { return metadata; }
    public List<? extends UserInfo> getProviderData() { return providerData; }
}
