/*
 * Holds a store request, an error and a kind. When run, it calls onCredentialError on the store's
 * callback only for kind 1, and any other kind leaves the callback untouched.
 */
package credentialstore;

import androidx.credentials.exceptions.GetCredentialException;

// Delivers a credential-store failure (kind 1) to the request's callback.
public class CredentialStoreErrorTask implements Runnable {
  private final CredentialStore store;
  private final GetCredentialException error;
  private final int kind;

  public CredentialStoreErrorTask(CredentialStore store, GetCredentialException error, int kind) {
    this.store = store;
    this.error = error;
    this.kind = kind;
  }

  @Override
  public void run() {
    if (kind == 1) store.callback.onCredentialError(error);
  }
}
