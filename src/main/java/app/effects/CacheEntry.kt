package app.effects

/** Cache record a BasisVectors mesh was loaded from; only its type is used so far. */
class CacheEntry
