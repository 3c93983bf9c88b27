/*
 * Holds a request, an error and a kind. When run, it passes the error to the request's callback
 * only for kind 1, and any other kind does nothing.
 */
package credentialsource;

import androidx.credentials.exceptions.GetCredentialException;

// Delivers a get-credential failure (kind 1) to the request's callback.
public class CredentialErrorTask implements Runnable {
  private final CredentialSource source;
  private final GetCredentialException error;
  private final int kind;

  public CredentialErrorTask(CredentialSource source, GetCredentialException error, int kind) {
    this.source = source;
    this.error = error;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind == 1) source.callback.onCredentialError(error);
  }
}
