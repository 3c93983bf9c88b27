package capture

import app.gfx.loader.GfxLoader
import stream.Privacy
import stream.Resolution
import stream.StreamDefaults
import stream.VideoPreset

object Presets {
    /** The one combination of two PRIV streams of the given sizes. */
    fun combine(first: Resolution, second: Resolution): Collection<VideoPreset> {
        val preset = VideoPreset()
        preset.addConfig(GfxLoader.createStreamConfig(Privacy.PRIV, first, StreamDefaults.DEFAULT))
        preset.addConfig(GfxLoader.createStreamConfig(Privacy.PRIV, second, StreamDefaults.DEFAULT))
        return listOf(preset)
    }
}
