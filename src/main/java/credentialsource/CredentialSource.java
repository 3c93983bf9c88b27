/*
 * Pairs a CredentialCallback with an Executor. Tasks such as CredentialErrorTask and
 * DispatchRunnable read the public callback field directly, while the executor is exposed through
 * executor().
 */
package credentialsource;

import app.credentials.CredentialCallback;

import java.util.concurrent.Executor;

// A get-credential request in flight: where and to whom its outcome is delivered.
public class CredentialSource {
  public final CredentialCallback callback;
  private final Executor executor;

  public CredentialSource(Executor executor, CredentialCallback callback) {
    this.executor = executor;
    this.callback = callback;
  }

  public Executor executor() {
    return executor;
  }
}
