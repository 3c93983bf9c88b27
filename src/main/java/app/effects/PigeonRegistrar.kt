package app.effects

import io.flutter.plugin.common.BinaryMessenger

/** Registrar of pigeon proxy APIs: the messenger toward Dart. */
open class PigeonRegistrar(val binaryMessenger: BinaryMessenger)
