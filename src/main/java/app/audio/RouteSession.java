/*
 * Holds one RouteInfo, fixed at construction, for the session's lifetime.
 */
package app.audio;

/** Audio output session; [route] follows the routed device. */
public final class RouteSession {
    public final RouteInfo route;

    public RouteSession(RouteInfo route) {
        this.route = route;
    }
}
