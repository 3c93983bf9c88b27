// Stand-in for androidx.credentials' GetCredentialUnsupportedException.
package androidx.credentials.exceptions;

public class GetCredentialUnsupportedException extends GetCredentialException {
    public GetCredentialUnsupportedException(CharSequence errorMessage) {
        super("androidx.credentials.TYPE_GET_CREDENTIAL_UNSUPPORTED_EXCEPTION", errorMessage);
    }
}
