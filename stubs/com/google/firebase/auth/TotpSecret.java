// Stand-in for Firebase Auth's TotpSecret: a generated TOTP shared secret and its parameters.
package com.google.firebase.auth;

public class TotpSecret {
    private final String sharedSecretKey;
    private final String hashAlgorithm;
    private final int codeLength;
    private final int codeIntervalSeconds;
    private final long enrollmentCompletionDeadline;

    public TotpSecret(String sharedSecretKey, String hashAlgorithm, int codeLength, int codeIntervalSeconds,
                      long enrollmentCompletionDeadline) {
        this.sharedSecretKey = sharedSecretKey;
        this.hashAlgorithm = hashAlgorithm;
        this.codeLength = codeLength;
        this.codeIntervalSeconds = codeIntervalSeconds;
        this.enrollmentCompletionDeadline = enrollmentCompletionDeadline;
    }

    public String getSharedSecretKey() { return sharedSecretKey; }
    public String getHashAlgorithm() { return hashAlgorithm; }
    public int getCodeLength() { return codeLength; }
    public int getCodeIntervalSeconds() { return codeIntervalSeconds; }
    public long getEnrollmentCompletionDeadline() { return enrollmentCompletionDeadline; }
}
