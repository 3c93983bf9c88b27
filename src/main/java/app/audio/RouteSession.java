package app.audio;

/** Audio output session; [device] follows the routed device. */
public final class RouteSession {
    public final RouteInfo device;

    public RouteSession(RouteInfo device) {
        this.device = device;
    }
}
