/*
 * Mutable session flags that start active and not expired, with a null token.
 */
package app.intent;

public final class SessionState {
    public boolean expired;
    public boolean active = true;
    public String token;
}
