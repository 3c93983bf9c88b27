/*
 * Declares an abstract base that keeps a PigeonRegistrar as an open property.
 */
package webview.pigeon

import app.effects.PigeonRegistrar

abstract class FlutterApiBase(open val pigeonRegistrar: PigeonRegistrar)
