// Stand-in for Firebase Auth's GetTokenResult: an ID token with its claims; times are the claims' seconds.
package com.google.firebase.auth;

import java.util.Map;

public class GetTokenResult {
    private final String token;
    private final Map<String, Object> claims;

    public GetTokenResult(String token, Map<String, Object> claims) {
        this.token = token;
        this.claims = claims;
    }

    public String getToken() { return token; }
    public Map<String, Object> getClaims() { return claims; }
    public long getExpirationTimestamp() { return seconds("exp"); }
    public long getAuthTimestamp() { return seconds("auth_time"); }
    public long getIssuedAtTimestamp() { return seconds("iat"); }
    public String getSignInProvider() { return firebaseClaim("sign_in_provider"); }
    public String getSignInSecondFactor() { return firebaseClaim("sign_in_second_factor"); }

    private long seconds(String key) {
        Object value = claims.get(key);
        return value == null ? 0L : ((Number) value).longValue();
    }

    private String firebaseClaim(String key) {
        Object firebase = claims.get("firebase");
        return firebase instanceof Map ? (String) ((Map<?, ?>) firebase).get(key) : null;
    }
}
