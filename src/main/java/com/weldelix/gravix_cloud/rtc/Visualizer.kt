/*
 * Returns the render tap's RMS and peak dB as a map. The cast means any provide() result other
 * than an AudioRenderer throws ClassCastException.
 */
package com.weldelix.gravix_cloud.rtc

/** Level readout for the UI, from the shared render-side tap. */
object Visualizer {
    fun provide(): Any? = (AudioRenderer.provide() as AudioRenderer).let {
        mapOf("rmsDb" to it.rmsDb, "peakDb" to it.peakDb)
    }
}
