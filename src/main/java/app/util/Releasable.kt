package app.util

/** A pair of references dropped together on release. */
class Releasable(var first: Any?, var second: Any?)
