package app.effects

/** Where a BasisVectors mesh came from; only its type is used so far. */
class MeshSource
