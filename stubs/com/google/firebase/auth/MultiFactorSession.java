// Stand-in for Firebase Auth's MultiFactorSession: an opaque enrolment/sign-in session.
package com.google.firebase.auth;

public class MultiFactorSession {
}
