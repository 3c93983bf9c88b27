/*
 * Pairs a CredentialCallback with an Executor for store requests. CredentialStoreErrorTask and
 * DispatchRunnable kinds above 10 read its public callback field.
 */
package credentialstore;

import app.credentials.CredentialCallback;

import java.util.concurrent.Executor;

// A credential-store request in flight: where and to whom its outcome is delivered.
public class CredentialStore {
  public final CredentialCallback callback;
  private final Executor executor;

  public CredentialStore(Executor executor, CredentialCallback callback) {
    this.executor = executor;
    this.callback = callback;
  }

  public Executor executor() {
    return executor;
  }
}
