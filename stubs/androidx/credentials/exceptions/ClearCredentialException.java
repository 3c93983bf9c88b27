// Stand-in for androidx.credentials' ClearCredentialException: clearing the credential state failed.
package androidx.credentials.exceptions;

/**
 * Abstract in androidx.credentials; this stub can be instantiated.
 */
public class ClearCredentialException extends Exception {
    private final String type;

    public ClearCredentialException(String type, CharSequence errorMessage) {
        super(errorMessage == null ? null : errorMessage.toString());
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
