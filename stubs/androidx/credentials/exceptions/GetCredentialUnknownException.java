// Stand-in for androidx.credentials' GetCredentialUnknownException.
package androidx.credentials.exceptions;

public class GetCredentialUnknownException extends GetCredentialException {
    public GetCredentialUnknownException(CharSequence errorMessage) {
        super("android.credentials.GetCredentialException.TYPE_UNKNOWN", errorMessage);
    }
}
