// Stand-in for Firebase Auth's PlayGamesAuthProvider.
package com.google.firebase.auth;

public class PlayGamesAuthProvider {
    public static final String PROVIDER_ID = "playgames.google.com";

    public static AuthCredential getCredential(String serverAuthCode) {
        return new TokenCredential(PROVIDER_ID, PROVIDER_ID, serverAuthCode, null);
    }
}
