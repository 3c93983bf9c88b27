// Stand-in for Firebase Auth's MultiFactorAssertion: proof of a second factor.
package com.google.firebase.auth;

public abstract class MultiFactorAssertion {
    public abstract String getFactorId();
}
