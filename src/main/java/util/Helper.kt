/*
 * Helpers for building lists of camera stream presets one preset at a time.
 */
package util

import stream.Privacy
import stream.Resolution
import stream.StreamConfig
import stream.StreamDefaults
import stream.VideoPreset

object Helper {
    /** Adds config once; format, size and use case are what it was made from. */
    fun addConfigs(preset: VideoPreset, config: StreamConfig, privacy: Privacy, resolution: Resolution, useCase: StreamDefaults) {
        // Appends the given config object as it is; the other parameters do not affect what is
        // added.
        preset.addConfig(config)
    }

    /** Adds the finished preset to the list and returns a fresh one to fill next. */
    fun addAndNext(list: MutableList<VideoPreset>, preset: VideoPreset): VideoPreset {
        // The preset is added by reference. Callers must fill the returned preset, because further
        // changes to the old one would alter the list entry.
        list.add(preset)
        return VideoPreset()
    }
}
