package app.scope

/** Names the scope a set of limits applies to. */
class ScopeRef(val name: String)
