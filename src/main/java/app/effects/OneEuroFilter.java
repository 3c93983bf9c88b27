/*
 * Smooths one float signal with a low-pass filter that adapts to speed. Each call first smooths
 * the rate of change, then uses its size to raise the cutoff for the value, so fast moves lag less
 * and slow jitter is damped more. Times are in seconds, matching the fixed derivative cutoff.
 * State carries over between calls, so each filter must follow a single signal with rising times.
 */
package app.effects;

public final class OneEuroFilter {
    public float cutoff;
    public float value;
    public float derivative;
    public float lastTime;
    public boolean initialized;

    public OneEuroFilter() {
        // Scales how far the smoothed derivative raises the base cutoff of 0.5 Hz.
        cutoff = 0.2F;
        lastTime = Float.NaN;
    }

    public final float filter(float value, float time) {
        // The first sample passes through unchanged and seeds the state, so the starting NaN in
        // lastTime is never used in a subtraction.
        if (!this.initialized) {
            this.value = value;
            derivative = 0.0F;
            this.lastTime = time;
            initialized = true;
            return value;
        } else {
            float delta = time - this.lastTime;
            // A repeated or earlier time, or a NaN gap, fails delta > 0. The filter then resets to
            // the raw value instead of dividing by a delta that is not positive.
            if (!(delta > 0.0F)) {
                this.value = value;
                derivative = 0.0F;
                this.lastTime = time;
                return value;
            } else {
                float rawDerivative = (value - this.value) / delta;
                // 2π · 4 Hz derivative cutoff
                float dScaled = 25.132742F * delta;
                // Gives a factor of the form x / (x + 1). At 30 frames per second (delta ≈
                // 0.0333), dScaled ≈ 0.838 and dAlpha ≈ 0.456.
                float dAlpha = dScaled / (dScaled + 1.0F);
                float derivAlpha = SmoothingKt.lerp(1.0F, dAlpha, derivative, rawDerivative * dAlpha);
                // The cutoff in Hz is 0.5 + cutoff × |smoothed derivative|. With a derivative of 0
                // and delta 0.0333, cutoffScaled ≈ 0.105 and alpha ≈ 0.095.
                float cutoffScaled = (Math.abs(derivAlpha) * this.cutoff + 0.5F) * 6.2831855F * delta;
                float alpha = cutoffScaled / (cutoffScaled + 1.0F);
                float y = this.value = SmoothingKt.lerp(1.0F, alpha, this.value, value * alpha);
                this.derivative = derivAlpha;
                this.lastTime = time;
                return y;
            }
        }
    }
}
