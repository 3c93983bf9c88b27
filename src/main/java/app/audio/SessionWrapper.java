/*
 * Pairs a session holder with its owner, both final; holder starts null and is volatile, so a
 * later assignment is seen by tasks on other threads.
 */
package app.audio;

import app.player.PlayerOwner;
import app.player.SessionHolder;

/** Ties a player session to its owner for the tasks posted on the player's thread. */
public final class SessionWrapper {
    public final SessionHolder sessionHolder;
    public final PlayerOwner owner;
    /** The player listener holder this session reports player events through, once attached. */
    public volatile B1.H_2 holder;

    public SessionWrapper(SessionHolder sessionHolder, PlayerOwner owner) {
        this.sessionHolder = sessionHolder;
        this.owner = owner;
    }
}
