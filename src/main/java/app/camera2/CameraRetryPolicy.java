package app.camera2;

import app.capture.RetryDecision;
import app.capture.RetryRule;
import app.retry.AttemptInfo;

import androidx.camera.core.CameraUnavailableException;

/**
 * For status 2, stops retrying after two attempts unless the cause is a
 * {@link CameraUnavailableException}; everything else uses the default rule.
 */
public final class CameraRetryPolicy implements RetryRule {
    @Override
    public RetryDecision decide(AttemptInfo data) {
        // For status 2, an unavailable camera always uses the default rule. Any other cause,
        // including null, stops from the second attempt on.
        if (data.status == 2) {
            Throwable cause = (Throwable) data.cause;
            if (!(cause instanceof CameraUnavailableException) && data.attempts >= 2) {
                return RetryDecision.NO_RETRY;
            }
        }
        return RetryRule.DEFAULT.decide(data);
    }
}
