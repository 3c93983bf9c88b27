/*
 * Exposes a fixed Config through ReadableConfig, and subclasses cannot override getConfig.
 */
package app.camera3

import androidx.camera.core.impl.Config
import androidx.camera.core.impl.ReadableConfig

internal open class CaptureConfigHolder(@JvmField val config: Config) : ReadableConfig {
    final override fun getConfig(): Config = config
}
