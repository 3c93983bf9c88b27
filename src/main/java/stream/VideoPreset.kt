/*
 * An ordered list of stream configs that may contain duplicates.
 */
package stream

/** A combination of streams the camera guarantees to run together. */
class VideoPreset {
    val configs: MutableList<StreamConfig> = ArrayList()

    fun addConfig(config: StreamConfig) {
        // Configs are kept in insertion order.
        configs.add(config)
    }
}
