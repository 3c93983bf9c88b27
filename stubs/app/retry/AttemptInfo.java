// Stand-in for CameraX's RetryPolicy.ExecutionState (under the name the app's merged classes use):
// the status, cause and attempt count of a failed initialisation.
package app.retry;

public final class AttemptInfo {
    public static final int STATUS_UNKNOWN_ERROR = 0;
    public static final int STATUS_CONFIGURATION_FAIL = 1;
    public static final int STATUS_CAMERA_UNAVAILABLE = 2;

    public final int status;
    public final Object cause;
    /**
     * No elapsed-time field, which CameraX's ExecutionState also reports.
     */
    public final int attempts;

    public AttemptInfo(int status, Object cause, int attempts) {
        this.status = status;
        this.cause = cause;
        this.attempts = attempts;
    }
}
