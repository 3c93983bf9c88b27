// Stand-in for Firebase Auth's FirebaseUserMetadata: account timestamps in milliseconds.
package com.google.firebase.auth;

/**
 * An interface in Firebase Auth; a plain class here.
 */
public class FirebaseUserMetadata {
    private final long creationTimestamp;
    private final long lastSignInTimestamp;

    public FirebaseUserMetadata(long creationTimestamp, long lastSignInTimestamp) {
        this.creationTimestamp = creationTimestamp;
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    public long getCreationTimestamp() { return creationTimestamp; }
    public long getLastSignInTimestamp() { return lastSignInTimestamp; }
}
