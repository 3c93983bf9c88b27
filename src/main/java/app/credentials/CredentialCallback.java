/*
 * Two-method listener whose payloads are both untyped Objects for the receiver to cast.
 */
package app.credentials;

// Hears how a Credential Manager request ended: its result or its error.
public interface CredentialCallback {
  void onResult(Object result);

  void onCredentialError(Object error);
}
