// Stand-in for CameraX's RetryPolicy.RetryConfig (under the name the app's merged classes use):
// whether and after how long camera-provider initialisation is tried again.
package app.capture;

public final class RetryDecision {
    public static final RetryDecision NO_RETRY = new RetryDecision(false, 0L);
    public static final RetryDecision DEFAULT_DELAY_RETRY = new RetryDecision(true, 500L);

    public final boolean retry;
    public final long delayMillis;

    public RetryDecision(boolean retry, long delayMillis) {
        this.retry = retry;
        this.delayMillis = delayMillis;
    }
}
