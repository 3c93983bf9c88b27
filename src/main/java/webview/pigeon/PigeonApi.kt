package webview.pigeon

import app.effects.PigeonRegistrar

/** A pigeon proxy API made by a [PigeonApiBase]: it talks to Dart through its registrar. */
open class PigeonApi(val pigeonRegistrar: PigeonRegistrar)
