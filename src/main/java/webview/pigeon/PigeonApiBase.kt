/*
 * Declares an abstract base holding a PigeonRegistrar, whose subclasses must build a PigeonApi
 * through createApi.
 */
package webview.pigeon

import app.effects.PigeonRegistrar

abstract class PigeonApiBase(open val pigeonRegistrar: PigeonRegistrar) {
    abstract fun createApi(): PigeonApi
}
