package app.effects

/** A hook link that wraps the chain installed before it. */
class HookChain(val previous: Any?, val kind: Int)
