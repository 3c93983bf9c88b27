/*
 * Picks the callback from the target by kind, then delivers the payload as a result or an error.
 * Both source and store requests share this one delivery path.
 */
package dispatch;

import app.credentials.CredentialCallback;

import credentialsource.CredentialSource;
import credentialstore.CredentialStore;

import kotlin.jvm.internal.Ref;

// Delivers a Credential Manager outcome to its request's callback: kinds 8 and 12 a response, 9 and 13 the
// error held in a reference, 10, 14 and 15 an error as it is. Kinds 8-10 are a source's, the others a store's.
public class DispatchRunnable implements Runnable {
  private final int kind;
  private final Object target;
  private final Object payload;

  public DispatchRunnable(int kind, Object target, Object payload) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  @Override
  public void run() {
    // Kinds up to 10 cast the target to CredentialSource, and larger kinds to CredentialStore, so
    // a mismatched target throws ClassCastException. For example, kind 14 reads the store's
    // callback and reaches default.
    CredentialCallback callback = kind <= 10 ? ((CredentialSource) target).callback : ((CredentialStore) target).callback;
    switch (kind) {
      case 8:
      case 12:
        callback.onResult(payload);
        break;
      case 9:
      case 13:
        // The payload must be a Ref.ObjectRef, and only its element is delivered.
        callback.onCredentialError(((Ref.ObjectRef<?>) payload).element);
        break;
      default:
        callback.onCredentialError(payload);
    }
  }
}
