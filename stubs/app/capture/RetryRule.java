// Stand-in for CameraX's RetryPolicy (under the name the app's merged classes use): decides after a
// failed camera-provider initialisation attempt whether to try again.
package app.capture;

import app.retry.AttemptInfo;

/**
 * DEFAULT counts attempts; CameraX's default policy bounds retries by elapsed time instead.
 */
public interface RetryRule {
    /** Status 1 (configuration failure) never retries; other failures retry up to 3 attempts. */
    RetryRule DEFAULT = data -> data.status != AttemptInfo.STATUS_CONFIGURATION_FAIL && data.attempts < 3
            ? RetryDecision.DEFAULT_DELAY_RETRY : RetryDecision.NO_RETRY;

    RetryDecision decide(AttemptInfo data);
}
