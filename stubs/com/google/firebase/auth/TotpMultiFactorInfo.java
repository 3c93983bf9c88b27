// Stand-in for Firebase Auth's TotpMultiFactorInfo: an authenticator-app second factor.
package com.google.firebase.auth;

public class TotpMultiFactorInfo extends MultiFactorInfo {
    public TotpMultiFactorInfo(String uid, String displayName, long enrollmentTimestamp) {
        super(uid, displayName, enrollmentTimestamp);
    }

    @Override
    public String getFactorId() { return "totp"; }
}
