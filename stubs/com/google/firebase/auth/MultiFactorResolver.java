// Stand-in for Firebase Auth's MultiFactorResolver. Sign-in is a service not rebuilt here: the resolver
// finishes the sign-in it was made for with the result it was given, recording the assertion used.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class MultiFactorResolver {
    private final AuthResult signedIn;
    public MultiFactorAssertion lastAssertion;

    public MultiFactorResolver(AuthResult signedIn) {
        this.signedIn = signedIn;
    }

    /**
     * Always succeeds with the stored result, unlike Firebase, which checks the assertion with its
     * server and may fail.
     */
    public Task<AuthResult> resolveSignIn(MultiFactorAssertion assertion) {
        lastAssertion = assertion;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(signedIn);
        return source.getTask();
    }
}
