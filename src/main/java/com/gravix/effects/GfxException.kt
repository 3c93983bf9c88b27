package com.gravix.effects

/** A look document was refused; [code] is the E_* code the caller reports. */
class GfxException(val code: String, message: String) : Exception(message)

/** A model (GLB) inside a look could not be parsed. */
open class ModelParseException(val code: String, message: String) : Exception(message)

/** A model part failed while parsing (JSON chunk, accessors). */
class EffectException(code: String, message: String) : ModelParseException(code, message)
