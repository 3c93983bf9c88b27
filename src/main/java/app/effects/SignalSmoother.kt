package app.effects

import kotlin.math.exp

/**
 * Normalizes a six-channel input signal. Channel 3 is measured against a baseline that
 * slowly follows it while the offset stays below 0.03.
 */
class SignalSmoother {
    val signal = DoubleArray(6)
    var baseline = 0.0
    var initialized = false

    /** Returns the normalized channels; clears all state when [hasFace] is false. */
    fun smooth(signal: DoubleArray, hasFace: Boolean, frameTime: Double): DoubleArray {
        val state = this.signal
        if (!hasFace) {
            state.fill(0.0)
            baseline = 0.0
            initialized = false
            // This returns the internal array, which the next call overwrites.
            return state
        }
        if (!initialized) {
            baseline = signal[3]
            initialized = true
        }
        val yawDelta = signal[3] - baseline
        state[0] = clampNormalize(signal[0], 0.02, 0.18)
        // Inputs 2 and 1 trade places here and are inverted by 1.0 minus. Inputs 5 and 4 trade
        // places below.
        state[1] = 1.0 - clampNormalize(signal[2], 0.04, 0.07)
        state[2] = 1.0 - clampNormalize(signal[1], 0.04, 0.07)
        state[3] = clampNormalize(yawDelta, 0.0, 0.12)
        state[4] = clampNormalize(signal[5], 0.0, 0.08)
        state[5] = clampNormalize(signal[4], 0.0, 0.08)
        // The baseline closes 1 - exp(-frameTime/2000) of the gap, about 1.6% at 33. It only moves
        // while yawDelta is below 0.03, so a large positive offset freezes it.
        if (yawDelta < 0.03) baseline = (signal[3] - baseline) * (1.0 - exp(-frameTime / 2000.0)) + baseline
        return state
    }
}
